/*
 * Holds a mutable grid position as a managed, serializable object whose public x and y default to
 * zero.
 */
import com.sun.sgs.app.ManagedObject;

import java.io.Serializable;

/**
 * A point on the planet grid.
 */
public class Point implements ManagedObject, Serializable {

    private static final long serialVersionUID = 1L;

    public int x, y;

    public Point() {
        this(0, 0);
    }

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
