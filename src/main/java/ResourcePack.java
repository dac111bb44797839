/*
 * Reads named entries from one pack file. open loads the directory, and readEntry streams an
 * entry's bytes through a single static stream that stays open and positioned, reopening the pack
 * only to move backwards.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public class ResourcePack {

    private static String packPath;
	private static String[] entryNames;
    private static int[] entryOffsets;
    private static int[] entrySizes;
    private static DataInputStream packStream=null;
    private static int streamPos=0;

    public static void open(String path) throws Exception {
        // Compared by reference, so only the same String object, such as a repeated literal, skips
        // reloading.
        if(path==packPath)
            return;
        closeStream();
        entryNames=null;
        entryOffsets=null;
        entrySizes=null;
        streamPos=0;
        packPath=path;
        // GameMidlet.instance must already be set.
        InputStream raw=GameMidlet.instance.getClass().getResourceAsStream(path);
        DataInputStream strm=new DataInputStream(raw);
        int directoryBytesRead=0;
        int nHeaderSize=strm.readInt();
        int directoryLength=strm.readInt();
        // Each directory entry takes 32 bytes: a 24-byte name, trimmed of padding, then offset and
        // size ints. A 256-byte directory gives 8 entries.
        entryNames=new String[directoryLength/32];
        entryOffsets=new int[directoryLength/32];
        entrySizes=new int[directoryLength/32];
        byte[] name=new byte[24];
        int entryIndex=0;
        while(directoryBytesRead<directoryLength) {
            directoryBytesRead+=32;
            strm.readFully(name);
            entryNames[entryIndex]=(new String(name)).trim();
            entryOffsets[entryIndex]=strm.readInt();
            entrySizes[entryIndex]=strm.readInt();
            entryIndex++;
        }
        strm.close();
    }

    public static byte[] readEntry(String name) throws Exception {
        for(int i=0;i<entryNames.length;i++) {
            if(name.equals(entryNames[i])) {
                // Reuse the open stream when the entry lies ahead of it, otherwise reopen the pack
                if(packStream==null||streamPos>entryOffsets[i]) {
                    closeStream();
                    packStream=new DataInputStream(GameMidlet.instance.getClass().getResourceAsStream(packPath));
                    // Offsets are skipped from the start of a fresh stream, so they count from the
                    // start of the file.
                    packStream.skip(entryOffsets[i]);
                } else {
                    if(streamPos<=entryOffsets[i]) {
                        packStream.skip(entryOffsets[i]-streamPos);
                    }
                }
                byte[] buffer=new byte[entrySizes[i]];
                packStream.readFully(buffer);
                // Example: after an entry at 100 with size 50 the stream is at 150, so an entry at
                // 300 skips 150 bytes, while one at 120 reopens the pack.
                streamPos=entryOffsets[i]+entrySizes[i];
                return buffer;
            }
        }
        // Unknown names return null.
        return null;
    }

    /**
     * Keeps the directory, so readEntry can reopen the pack on demand.
     */
    public static void closeStream() {
        try {
            if(packStream!=null) {
                packStream.close();
                packStream=null;
            }
        } catch(Exception e) {}
    }

}
