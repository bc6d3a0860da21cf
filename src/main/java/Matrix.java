// 2x3 affine transform in 16.16 fixed point
public final class Matrix {

    /**
     * Row-major 2x3 matrix in 16.16 fixed point, where 65536 is 1.0, so a new Matrix starts as the
     * identity.
     */
    public int m00 = 65536, m01 = 0, tx = 0,
                  m10 = 0, m11 = 65536, ty = 0;

    /**
     * Shared outputs of transformPoint and transformVector. Read them right after the call, before
     * any other transform overwrites them.
     */
    public static int resultX, resultY;
    /**
     * Shared temporary matrix. Callers overwrite it freely, so it holds nothing between uses.
     */
    public static Matrix scratch = new Matrix();

    public final void transformPoint(int xIn, int yIn) {
        // Each product is widened to long before the >>16, so the 32.32 intermediate cannot
        // overflow. For example, m00 = 2.0 (131072) times x = 3.0 (196608) gives 393216 (6.0)
        // after the shift.
        resultX = (int)((long)m00 * xIn + (long)m01 * yIn >> 16) + tx;
        resultY = (int)((long)m10 * xIn + (long)m11 * yIn >> 16) + ty;
    }

    public final void transformVector(int xIn, int yIn) { // no translation
        resultX = (int)((long)m00 * xIn + (long)m01 * yIn >> 16);
        resultY = (int)((long)m10 * xIn + (long)m11 * yIn >> 16);
    }

    public final void copyFrom(Matrix src) {
        this.m00 = src.m00; this.m01 = src.m01; this.tx = src.tx;
        this.m10 = src.m10; this.m11 = src.m11; this.ty = src.ty;
    }

    /**
     * Computes this = this * rhs, so rhs is applied to a point first. Temporaries are needed
     * because every result reads the old values of this.
     */
    public final void multiplyBy(Matrix rhs) {
        int r00 = (int)((long)m00 * rhs.m00 + (long)m01 * rhs.m10 >> 16);
        int r01 = (int)((long)m00 * rhs.m01 + (long)m01 * rhs.m11 >> 16);
        int r02 = (int)((long)m00 * rhs.tx + (long)m01 * rhs.ty >> 16) + tx;
        int r10 = (int)((long)m10 * rhs.m00 + (long)m11 * rhs.m10 >> 16);
        int r11 = (int)((long)m10 * rhs.m01 + (long)m11 * rhs.m11 >> 16);
        int r12 = (int)((long)m10 * rhs.tx + (long)m11 * rhs.ty >> 16) + ty;

        m00 = r00; m01 = r01; tx = r02;
        m10 = r10; m11 = r11; ty = r12;
    }

    /**
     * Results go into temporaries before being stored, so dest may be the same object as lhs or
     * rhs.
     */
    public static void multiplyInto(Matrix lhs, Matrix rhs, Matrix dest) {
        int r00 = (int)((long)lhs.m00 * rhs.m00 + (long)lhs.m01 * rhs.m10 >> 16);
        int r01 = (int)((long)lhs.m00 * rhs.m01 + (long)lhs.m01 * rhs.m11 >> 16);
        int r02 = (int)((long)lhs.m00 * rhs.tx + (long)lhs.m01 * rhs.ty >> 16) + lhs.tx;
        int r10 = (int)((long)lhs.m10 * rhs.m00 + (long)lhs.m11 * rhs.m10 >> 16);
        int r11 = (int)((long)lhs.m10 * rhs.m01 + (long)lhs.m11 * rhs.m11 >> 16);
        int r12 = (int)((long)lhs.m10 * rhs.tx + (long)lhs.m11 * rhs.ty >> 16) + lhs.ty;

        dest.m00 = r00; dest.m01 = r01; dest.tx = r02;
        dest.m10 = r10; dest.m11 = r11; dest.ty = r12;
    }

    /**
     * The inverse linear part is the adjugate divided by the 16.16 determinant, and the new
     * translation is minus that inverse applied to the old one. For a scale of 2, det = 262144
     * (4.0) and dest.m00 = (131072<<16)/262144 = 32768 (0.5). A determinant that rounds to 0
     * throws instead.
     */
    public final void invertInto(Matrix dest) {
        long det = (long)m00 * m11 - (long)m01 * m10 >> 16;
        if (det != 0) {
            dest.m00 = (int)(((long)m11 << 16) / det);
            dest.m01 = - (int)(((long)m01 << 16) / det);
            dest.m10 = - (int)(((long)m10 << 16) / det);
            dest.m11 = (int)(((long)m00 << 16) / det);
            dest.tx = - (int)((long)tx * dest.m00 + (long)ty * dest.m01 >> 16);
            dest.ty = - (int)((long)tx * dest.m10 + (long)ty * dest.m11 >> 16);
            return;
        }
        else throw new ArithmeticException("Non-invertible matrix.");
    }

    /**
     * The angle is in radians. Only the 2x2 part is written, so tx and ty keep their values.
     */
    public final void setRotation(float angle) {
        int cosA = (int)(65536.0f * (float)Math.cos(angle));
        int sinA = (int)(65536.0f * (float)Math.sin(angle));
        m00 = cosA; m01 = - sinA;
        m10 = sinA; m11 = cosA;
    }

    public final String toString() {
        return new String(new StringBuffer()
            .append(m00).append(" ").append(m01).append(" ").append(tx).append("\n")
            .append(m10).append(" ").append(m11).append(" ").append(ty).toString());
    }
}
