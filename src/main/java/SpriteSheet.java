/*
 * Decodes a palette-indexed sprite sheet from a stream into Images with per-frame draw offsets,
 * and creates Sprites that share these arrays. The pixel and palette buffers are static. Each load
 * grows them to at least the size it reads and reuses them, until resetBuffers shrinks them again.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

class SpriteSheet {

    Image images[];
    short imageX[];
    short imageY[];
    short originX;
    short originY;
    static int rgbBuffer[] = new int[1];
    static int palette[] = new int[1];

    static void resetBuffers() {
        SpriteSheet.palette = new int[1];
        SpriteSheet.rgbBuffer = new int[1];
    }

    static SpriteSheet load(short level, DataInputStream in) throws Exception {
        // Stream layout: an int pixel buffer size, a short palette count, three RGB bytes per
        // entry, a transparency flag, origin x and y, a frame count, per-frame records, then one
        // palette index byte per pixel.
        int bufferLen = in.readInt();
        if (bufferLen > SpriteSheet.rgbBuffer.length) {
            SpriteSheet.rgbBuffer = new int[bufferLen];
        }
        bufferLen = in.readShort();
        if (bufferLen > SpriteSheet.palette.length) {
            SpriteSheet.palette = new int[bufferLen];
        }
        for (int i = 0; i < bufferLen; i++) {
            SpriteSheet.palette[i] = 0xFF000000 | (in.read() << 16) | (in.read() << 8) | in.read();
        }

        boolean transparency = in.readBoolean();
        if (transparency) {
            // With transparency, palette entry 0 becomes fully transparent.
            SpriteSheet.palette[0] &= 0x00ffffff;
        }

        SpriteSheet retSpriteSheet = new SpriteSheet();
        retSpriteSheet.originX = in.readShort();
        retSpriteSheet.originY = in.readShort();
        int frameCount = in.readShort();
        // levels from 1024 on also get a mirrored copy of every frame
        int size = (level < 1024 ? frameCount : (frameCount << 1));
        retSpriteSheet.images = new Image[size];
        retSpriteSheet.imageX = new short[size];
        retSpriteSheet.imageY = new short[size];
        short sizes[] = new short[frameCount << 1];
        int next = frameCount;
        int pos = frameCount << 1;
        //read sizes and coordinates
        while (--next >= 0) {
            sizes[--pos] = in.readShort(); //w
            sizes[--pos] = in.readShort(); //h
            retSpriteSheet.imageX[next] = in.readShort(); //imageX
            retSpriteSheet.imageY[next] = in.readShort(); //imageY
        }
        for (int i = 0, index = 0; i < frameCount; i++) {
            int h = sizes[index++];
            int w = sizes[index++];
            for (int l = (h * w), m = 0; --l >= 0;) {
                SpriteSheet.rgbBuffer[m++] = SpriteSheet.palette[in.read()];
            }
            retSpriteSheet.images[i] = Image.createRGBImage(SpriteSheet.rgbBuffer, w, h, transparency);
            //create mirrored frame

            if (level >= 1024) {
                // The mirrored frame k goes to k + frameCount, with its x offset reflected around
                // originX: originX 10, imageX 2 and width 6 give 10 - 2 - 6 = 2.
                retSpriteSheet.imageX[i + frameCount] = (short) ((retSpriteSheet.originX - retSpriteSheet.imageX[i]) - (retSpriteSheet.images[i + frameCount] = Image.createImage(retSpriteSheet.images[i], 0, 0, w, h, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR)).getWidth());
                retSpriteSheet.imageY[i + frameCount] = retSpriteSheet.imageY[i];
            }
        }
        return retSpriteSheet;
    }

    void unload() {
        for (int i = 0; i < this.images.length; i++) {
            this.images[i] = null;
        }
        images = null;
        imageY = null;
        imageX = null;
    }

    Sprite createSprite() {
        return new Sprite(this, this.originX, this.originY);
    }
}
