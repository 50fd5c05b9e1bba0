/*
 * Holds a sprite's frame images, position, current frame and transform, and draws it on a MIDP
 * Graphics. A plain sprite draws one whole frame image. A striped sprite cuts its frame from bands
 * of the first image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
  public boolean striped = false;
  public int stripCount = 0;
  public static final int TRANS_NONE = 0;
  public static final int TRANS_MIRROR = 2;
  public static final int TRANS_MIRROR_ROT90 = 7;
  public static final int TRANS_MIRROR_ROT180 = 1;
  public static final int TRANS_MIRROR_ROT270 = 4;
  public int transform = 0;

  public int width;
  public int height;
  public int x;
  public int y;

  public int frame = 0;
  public int frameCount;
  public boolean visible = true;
  public Image[] frames;

  public Sprite()
  {
  }

  /**
   * Shares spr's frames array instead of copying images. Position, current frame and visibility
   * keep their defaults.
   */
  public Sprite(Sprite spr)
  {
    this.frames = spr.frames;
    this.frameCount = spr.frameCount;
    this.width = spr.width;
    this.height = spr.height;
    this.striped = spr.striped;
    this.stripCount = spr.stripCount;
    this.transform = spr.transform;
  }

  public void setPosition(int x, int y)
  {
    this.x = x;
    this.y = y;
  }

  public void draw(Graphics g)
  {
    if (!this.visible) {
      return;
    }
    // Band height is image height divided by stripCount, so a 64-pixel strip with 4 bands draws
    // frame 2 from y 32, 16 rows tall.
    if (!this.striped)
    {
      if (this.transform == TRANS_NONE)
        g.drawImage(this.frames[this.frame], this.x, this.y, 0);
      else
        g.drawRegion(this.frames[this.frame], 0, 0, this.width, this.height, this.transform, this.x, this.y, 0);
    }
    else {
      // Striped sprites hold all frames stacked vertically in the first image.
      g.drawRegion(this.frames[0], 0, this.frame * this.frames[0].getHeight() / this.stripCount, this.width, this.frames[0].getHeight() / this.stripCount, this.transform, this.x, this.y, 0);
    }
  }

  public void setFrame(int frame)
  {
    this.frame = frame;
  }
}
