/*
 * A mutable width and height pair; the constructor and later updates both go through setSize,
 * which sets the two together.
 */
package app.garsario;

public class Size {
    private int width;
    private int height;

    public Size(int width, int height) {
        setSize(width, height);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
