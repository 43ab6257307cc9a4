/*
 * Builds a square sprite, tinted with one color, from an image resource chosen by its size, and
 * blends it into an int pixel buffer. The constructor turns the image's blue channel into
 * per-channel intensities of the color. draw then stamps the sprite into the buffer, keeping the
 * larger value in each channel.
 */
import javax.microedition.lcdui.Image;

public class TSpot {
    private int spotData[], spotSize;
    
    public TSpot(int size, int color) {
        Image sp;
        try {sp=Image.createImage("/0"+size+".png");}
        catch(Exception e) {
            System.out.println("Can't load image:"+e.getClass());
            sp=Image.createImage(size, size);
        }
        spotSize=size;
        spotData=new int[spotSize*spotSize];
        sp.getRGB(spotData, 0, spotSize, 0, 0, spotSize, spotSize);
        // blue channel of the image scales each component of the color
        for (int i=0; i<spotData.length; ++i) {
            int c=spotData[i]&0xff;
            // For example, an intensity of 128 applied to a channel value of 200 gives
            // (128*200)>>8, which is 100.
            spotData[i]=(((c*(color&0xff))>>8)&0xff)
            |((((c*((color>>8)&0xff))>>8)&0xff)<<8)
            |((((c*((color>>16)&0xff))>>8)&0xff)<<16);
        }
    }
    public TSpot(int color) {
        // The top byte of the argument gives the size, and the low 24 bits give the RGB color.
        this(color>>24&0xff, color&0xffffff);
    }
    
    public void draw(int dst[], int dw, int p) {
        int pp=0;
        // Only moves the start left by half the size. Rows then run downward from p, and nothing
        // is clipped, so every index touched must lie within dst.
        p-=spotSize>>1;
        for (int y=0; y<spotSize; ++y) {
            int i=p;
            for (int x=0; x<spotSize; ++x) {
                int d=dst[i];
                int c=spotData[pp];
                int m=0;
                // Spot pixels of zero leave the destination unchanged. Otherwise each channel
                // takes the larger of its destination and spot values.
                if (c!=0) {
                    if ((d&0xff)<(c&0xff))
                        m|=0xff;
                    if((d&0xff00)<(c&0xff00))
                        m|=0xff00;
                    if ((d&0xff0000)<(c&0xff0000))
                        m|=0xff0000;
                    if (m!=0)
                        dst[i]=(d&~m)|(c&m);
                }
                ++i;
                ++pp;
            }
            p+=dw;
        }
    }
    
    public int getSize() {
        return spotSize;
    }
}
