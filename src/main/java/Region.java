// Rectangle on the map: walls, backdrop panels, furniture placements and the viewport.
public class Region {

    public int x;
    public int y;
    public int width;
    public int height;
    public int color;
    public int spriteIndex;
    public boolean overlay;
    public boolean solid;
    public int drawX;
    public int drawY;

    public Region(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public Region(int x, int y, int width, int height, boolean solid) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.solid = solid;
        drawX = x;
        drawY = y;
    }

    // Returns true if the two rectangles overlap.
    public boolean intersects(Region r) {
        // Strict comparisons: rectangles that only share an edge do not overlap.
        return x < r.x + r.width && r.x < x + width && y < r.y + r.height && r.y < y + height;
    }

    // Returns true if the picture drawn at drawX/drawY overlaps the viewport.
    public boolean isOnScreen(Region viewport) {
        // Uses the picture's position, drawX/drawY, not x/y.
        return drawX < viewport.x + viewport.width && viewport.x < drawX + width && drawY < viewport.y + viewport.height && viewport.y < drawY + height;
    }
}
