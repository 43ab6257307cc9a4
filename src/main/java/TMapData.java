/*
 * Holds a maze description and reads or writes it in a compact binary form: integer settings, text
 * fields, a grid of cell codes and four color arrays, all with built-in defaults. load and save
 * use the same field order: a four-byte header, a version byte, one byte per setting,
 * length-prefixed strings, the grid packed two bits per cell, an optional one-bit-per-cell layer
 * when RIGHT_WAY_EN is set in flags, then four length-prefixed color arrays. load assigns new grid
 * and color arrays, so references taken earlier keep the old contents.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TMapData {
    public static final String MAP_FILE_HEADER="maze";
    /**
     * load rejects any file whose version byte is greater than this value, and save always writes
     * it.
     */
    private int version=3;
    public int width=24;
    public int depth=24;
    public int startCircle=2;
    public int startFrame=11;
    public int screenDepthMax=14;
    public int screenDepthMin=10;
    public int perspectiveGradientMax=100;
    public int perspectiveGradientMin=70;
    public int perspectiveDepthMax=100;
    public int perspectiveDepthMin=70;
    /**
     * When the RIGHT_WAY_EN bit is set, save and load store the extra per-cell TMap.RIGHT_WAY
     * layer after the two-bit grid.
     */
    public int flags=3;
    public static final int RIGHT_WAY_EN=1;
    public static final int TRACK_WAY_EN=2;
    
    /**
     * Indexed as [y][x], with depth rows of width cells. save stores only the low two bits of each
     * cell, plus the TMap.RIGHT_WAY bit when RIGHT_WAY_EN is set in flags, so any other bits are
     * lost on a round trip.
     */
    public byte data[][]={
        { 8,11,10,11,10,11,10,11,10,10,10,10,10,10,10,10,11, 2, 3, 2, 3, 2, 3, 2},
        { 0, 8, 9, 8, 9, 8, 9, 9, 8,11, 2, 2, 3, 2, 3,10, 9, 1, 0, 1, 0, 1, 0, 0},
        { 0, 2, 2, 2, 2, 3,10, 9,10, 9, 0, 3, 1, 0, 3, 8,11, 1, 2, 2, 2, 2, 2, 2},
        { 3, 1, 2, 3, 2, 1, 9,10, 9, 2, 2, 1, 0, 3, 0, 3, 9, 1, 1, 3, 1, 1, 1, 0},
        { 3, 1, 0, 1, 0, 1, 9, 9, 2, 0, 2, 2, 3, 0, 2, 1, 9, 1, 1, 1, 1, 1, 1, 0},
        { 2, 1, 0, 1, 0, 1, 9, 8,10,10,10, 2, 1,10,10,10, 9, 1, 0, 2, 0, 2, 2, 0},
        { 0, 0, 2, 2, 2, 1, 8,10,10,10, 9, 2, 3, 9, 2, 2, 2, 1, 0, 0, 0, 0, 0, 0},
        { 1, 2, 2, 2, 2,10,11, 2, 2, 1, 2, 2, 1, 9, 0, 2, 3, 0, 2, 3, 2, 3, 2, 2},
        { 2, 1, 2, 2, 3, 9, 9, 0, 2, 3, 0, 2, 3, 8,10,11, 0, 2, 3, 1, 1, 1, 1, 2},
        { 2, 2, 1, 2, 1, 9, 8,11, 2, 1, 2, 2, 1,10,10, 9, 2, 2, 1, 0, 1, 0, 1, 0},
        { 2, 3, 2, 1, 3, 8,11, 9, 0, 2, 1,10,10, 9, 2, 2, 0, 2, 2, 3, 2, 3, 2, 3},
        { 1, 0, 1, 2, 0, 3, 9, 8,11,10,11, 9, 2, 2, 1, 3, 0, 3, 3, 1, 1, 0, 1, 0},
        { 3, 2, 2, 1, 3, 1, 8,11, 8, 9, 8, 9, 1, 2, 3, 0, 2, 1, 1, 1, 1, 2, 3, 2},
        { 1, 1,10,10, 9, 0, 3, 8,11, 2, 2, 2, 1, 1, 1, 1, 2, 3, 0, 3, 1, 1, 1, 1},
        { 1, 1, 9,10, 8, 3, 0, 3, 9, 0, 2, 2, 2, 1, 1, 1, 0, 0, 2, 1, 1, 1, 1, 1},
        { 1, 1, 9, 9, 2, 2, 3, 1, 8,10,10, 2, 2, 3, 1, 1, 0, 2, 2, 2, 1, 1, 1, 1},
        { 1, 1, 9, 9, 0, 2, 2, 1,10,10, 9, 2, 3, 1, 1, 0, 2, 2, 2, 2, 2, 1, 1, 1},
        { 1, 1, 9, 8,10,10,10,10, 9,10,11, 1, 1, 1, 0, 2, 2, 2, 2, 2, 2, 2, 1, 1},
        { 1, 1, 9,10,11,10,10,10,10, 9, 9, 1, 1, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1},
        { 1, 1, 9, 9, 9, 8,10,10,10,11, 9, 1, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2},
        { 2, 1, 9, 9, 9,10,10,10,10, 9, 9, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2},
        {10,10, 9, 9, 9, 9, 2, 2, 2, 2, 8,10,10,10,10,10,10,10,10,10,10,10,10,10},
        { 2, 2, 3, 9, 8, 9, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2},
        { 3, 3, 3, 9, 3, 3, 3, 3, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 3}
    };
    
    public int wallColors[]={
        201326336,
        200865792,
        166785024,
        166258688,
        165732352,
        131651584,
        131125248,
        130598912,
        130072576,
        95991808
    };
    public int cursorColors[]={
        268369920,
        230703168,
        192970880,
        230703168
    };
    public int rightWayColors[]={
        184614656,
        184612864,
        151056384,
        151054336,
        151052288,
        117495808,
        117493760,
        117491712,
        117489664,
        83933184
    };
    public int trackWayColors[]= {
        184549631,
        184549624,
        150995184,
        150995176,
        150995168,
        117440728,
        117440720,
        117440712,
        117440704,
        83886264
    };
    public String name="Demo maze";
    public String author="Maze Author";
    public String www="www.maze-maker.example";
    public String email="author@maze-maker.example";
    public String date="10.05.2010";
    
    public TMapData() {}
    
    /**
     * Reads the fields in exactly the order save writes them. Each setting is one unsigned byte,
     * so loaded values fall between 0 and 255.
     */
    public void load(DataInputStream fs) throws Exception {
        byte h[]=new byte[4];
        fs.read(h);
        if (!(new String(h)).equals(MAP_FILE_HEADER))
            throw new Exception("Wrong file format");
        // Files with an equal or older version byte are accepted.
        if (fs.read()>version)
            throw new Exception("Unsupported file version");
        width=fs.read();
        depth=fs.read();
        startCircle=fs.read();
        startFrame=fs.read();
        screenDepthMax=fs.read();
        screenDepthMin=fs.read();
        perspectiveGradientMax=fs.read();
        perspectiveGradientMin=fs.read();
        perspectiveDepthMax=fs.read();
        perspectiveDepthMin=fs.read();
        flags=fs.read();
        name=readString(fs);
        author=readString(fs);
        www=readString(fs);
        email=readString(fs);
        date=readString(fs);
        // The new grid is sized from the dimensions just read, so width and depth must be read
        // before unpacking.
        data=new byte[depth][width];
        // cells are packed four per byte, two bits each
        int bc=0, buf=0;
        for (int y=0; y<depth; ++y)
            for (int x=0; x<width; ++x) {
                // bc carries over between rows, so cells run on through the stream without padding
                // at row ends. A 24 by 24 grid takes 576 cells, or 144 bytes. The first cell of
                // each byte comes from its lowest two bits.
                if (bc==0) {
                    buf=fs.read()&0xff;
                    bc=4;
                }
                data[y][x]=(byte)(buf&3);
                --bc;
                buf>>=2;
            }
        // This layer follows the two-bit grid directly, at eight cells per byte, so a 24 by 24
        // grid adds 72 bytes.
        if ((flags&RIGHT_WAY_EN)!=0) {
            // bit 3 of each cell, packed eight per byte
            bc=0;
            for (int y=0; y<depth; ++y)
                for (int x=0; x<width; ++x) {
                    if (bc==0) {
                        buf=fs.read();
                        bc=8;
                    }
                    if ((buf&1)!=0)
                        data[y][x]|=TMap.RIGHT_WAY;
                    --bc;
                    buf>>=1;
                }
        }
        // A zero count in the stream keeps the array already held in the field.
        wallColors=readColors(fs, wallColors);
        cursorColors=readColors(fs, cursorColors);
        rightWayColors=readColors(fs, rightWayColors);
        trackWayColors=readColors(fs, trackWayColors);
    }
    
    private int[] readColors(DataInputStream fs, int d[]) throws Exception {
        // The count is a single byte, so at most 255 colors are read, each as a four-byte int.
        int len=fs.read();
        int res[];
        if (len>0) {
            res=new int[len];
            for (int i=0; i<res.length; ++i)
                res[i]=fs.readInt();
        } else res=d;
        return res;
    }
    
    private String readString(DataInputStream fs) throws IOException {
        // The length counts chars, and readChar reads each one as two bytes.
        int len=fs.read();
        char buf[]=new char[len];
        for (int i=0; i<len; ++i)
            buf[i]=fs.readChar();
        return new String(buf);
    }
    
    /**
     * Mirrors load. write(int) keeps only the low eight bits of each setting, so a setting of 300
     * is stored as 44.
     */
    public void save(DataOutputStream fs) throws Exception {
        fs.write(MAP_FILE_HEADER.getBytes());
        fs.write(version);
        fs.write(width);
        fs.write(depth);
        fs.write(startCircle);
        fs.write(startFrame);
        fs.write(screenDepthMax);
        fs.write(screenDepthMin);
        fs.write(perspectiveGradientMax);
        fs.write(perspectiveGradientMin);
        fs.write(perspectiveDepthMax);
        fs.write(perspectiveDepthMin);
        fs.write(flags);
        writeString(fs, name);
        writeString(fs, author);
        writeString(fs, www);
        writeString(fs, email);
        writeString(fs, date);
        int bc=0, buf=0;
        for (int y=0; y<depth; ++y)
            for (int x=0; x<width; ++x) {
                // A full byte is flushed only when a fifth cell arrives, so any final partial byte
                // is written after the loop. Cell k of each byte sits at bits 2k and 2k+1, which
                // matches the low-bits-first unpacking in load.
                if (bc==4) {
                    fs.write(buf);
                    bc=buf=0;
                }
                buf|=(data[y][x]&3)<<(bc<<1);
                ++bc;
            }
        // For example, a 5 by 5 grid has 25 cells, giving six full bytes plus one byte that holds
        // a single cell.
        if (bc!=0)
            fs.write(buf);
        if ((flags&RIGHT_WAY_EN)!=0) {
            bc=buf=0;
            for (int y=0; y<depth; ++y)
                for (int x=0; x<width; ++x) {
                    // This uses the same lazy flush as the grid, but with eight one-bit cells per
                    // byte, with the first cell at bit 0.
                    if (bc==8) {
                        fs.write(buf);
                        bc=buf=0;
                    }
                    if ((data[y][x]&TMap.RIGHT_WAY)!=0)
                        buf|=1<<bc;
                    ++bc;
                }
            if (bc!=0)
                fs.write(buf);
        }
        writeColors(fs, wallColors);
        writeColors(fs, cursorColors);
        writeColors(fs, rightWayColors);
        writeColors(fs, trackWayColors);
    }
    
    private void writeColors(DataOutputStream fs, int d[]) throws Exception {
        // An empty array writes a count of 0, which load treats as keeping the default colors.
        fs.write(d.length);
        for (int i=0; i<d.length; ++i)
            fs.writeInt(d[i]);
    }
    
    private void writeString(DataOutputStream fs, String str) throws IOException {
        // Strings longer than 255 chars are cut to their first 255 so that the length fits in one
        // byte.
        int len=str.length();
        if (len>255)
            len=255;
        fs.write(len);
        for (int i=0; i<len; ++i)
            fs.writeChar(str.charAt(i));
    }
}
