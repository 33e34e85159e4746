// A rectangle of the screen that acts as a button. GameCanvas keeps them in `buttons` and scans them
// from the last added to the first; the id of the touched area becomes a key bit (keyMaskForArea).
public class TouchArea {
    public int x;
    public int y;
    public int width;
    public int height;
    // The id handed back by takeTouchedArea / peekTouchedArea.
    public int id;

    public TouchArea(int x, int y, int width, int height, int id) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.id = id;
    }

    // Edges are inclusive, as in GameCanvas.isPointerIn: an area of width w covers x .. x+w.
    public boolean contains(int px, int py) {
        return px >= x && px <= x + width && py >= y && py <= y + height;
    }
}
