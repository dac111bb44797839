import java.io.DataInputStream;
import java.io.InputStream;

public class ResourcePack {

    private static String packPath;
	private static String[] entryNames;
    private static int[] entryOffsets;
    private static int[] entrySizes;
    private static DataInputStream packStream=null;
    private static int streamPos=0;

    public static void open(String str) throws Exception {
        // Compares references, not text; a path passed as the same interned literal skips
        // reopening and rereading the directory.
        if(str==packPath)
            return;
        closeStream();
        entryNames=null;
        entryOffsets=null;
        entrySizes=null;
        streamPos=0;
        packPath=str;
        InputStream raw=GameMidlet.instance.getClass().getResourceAsStream(str);
        DataInputStream strm=new DataInputStream(raw);
        int nHeaderRead=0;
        // Header: an int not used here, an int directory length in bytes, then 32-byte records of
        // a 24-byte padded name, an int offset and an int size. A 320-byte directory gives 10
        // entries.
        int nHeaderSize=strm.readInt();
        int nHeaderRegister=strm.readInt();
        entryNames=new String[nHeaderRegister/32];
        entryOffsets=new int[nHeaderRegister/32];
        entrySizes=new int[nHeaderRegister/32];
        byte[] name=new byte[24];
        int nEntryCounter=0;
        while(nHeaderRead<nHeaderRegister) {
            nHeaderRead+=32;
            strm.readFully(name);
            // trim() drops the padding; the name bytes are decoded with the platform default
            // charset.
            entryNames[nEntryCounter]=(new String(name)).trim();
            entryOffsets[nEntryCounter]=strm.readInt();
            entrySizes[nEntryCounter]=strm.readInt();
            nEntryCounter++;
        }
        strm.close();
    }

    public static byte[] readEntry(String str) throws Exception {
        for(int i=0;i<entryNames.length;i++) {
            if(str.equals(entryNames[i])) {
                // Reuse the open stream when the entry lies ahead of it, otherwise reopen the pack
                if(packStream==null||streamPos>entryOffsets[i]) {
                    closeStream();
                    packStream=new DataInputStream(GameMidlet.instance.getClass().getResourceAsStream(packPath));
                    packStream.skip(entryOffsets[i]);
                } else {
                    if(streamPos<=entryOffsets[i]) {
                        packStream.skip(entryOffsets[i]-streamPos);
                    }
                }
                byte[] buffer=new byte[entrySizes[i]];
                packStream.readFully(buffer);
                // Records where the stream now stands so the next read can skip forward from here.
                streamPos=entryOffsets[i]+entrySizes[i];
                return buffer;
            }
        }
        // An unknown name returns null, which callers such as PixelImage then fail on.
        return null;
    }

    public static void closeStream() {
        try {
            if(packStream!=null) {
                packStream.close();
                packStream=null;
            }
        } catch(Exception e) {}
    }

}
