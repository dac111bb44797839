/*
 * Loads the text table from a resource, an int count followed by that many modified UTF-8 strings;
 * getText looks the strings up by index.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public class TextStrings {

    public static TextStrings instance=null;
    public static String[] texts;

    public TextStrings() {
        instance=this;
    }

    public static int loadTexts(String url) throws Exception {
        DataInputStream strm=null;
        InputStream raw=null;
        // An instance is created only to get a Class for getResourceAsStream.
        new TextStrings();
        texts=null;
        raw=instance.getClass().getResourceAsStream(url);
        strm=new DataInputStream(raw);
        texts=new String[strm.readInt()];
        for(int i=0;i<texts.length;i++) {
            texts[i]=strm.readUTF();
        }
        strm.close();
        return texts.length;
    }

    public static String getText(int id) {
        // Ids at or past the end return a "No text:" placeholder.
        if(id<texts.length)
            return texts[id];
        else
            return "No text: "+id;
    }

}
