/*
 * Holds an immutable scale, translation and pivot for the shell view, built only from finite
 * inputs, and maps points through them.
 */
package com.garvora.chat;

/**
 * Масштаб и сдвиг вида оболочки вокруг заданной точки; сдвиг и точка переводятся
 * в пиксели по плотности экрана.
 */
final class RekShellView {
    static final double MAX_SCALE = 16.0;
    static final RekShellView IDENTITY = new RekShellView(1f, 0f, 0f, 0f, 0f);

    final float scale;
    final float translationX;
    final float translationY;
    final float pivotX;
    final float pivotY;

    private RekShellView(float scale, float translationX, float translationY, float pivotX, float pivotY) {
        this.scale = scale;
        this.translationX = translationX;
        this.translationY = translationY;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
    }

    static RekShellView of(
            Double scale,
            Double tx,
            Double ty,
            Double px,
            Double py,
            float density) {
        // Rejects null, NaN or infinite values, a scale outside (0, 16], and a density that is not
        // positive; !(density > 0) also catches NaN.
        if (!finite(scale) || !finite(tx) || !finite(ty) || !finite(px) || !finite(py)
                || scale <= 0 || scale > MAX_SCALE || !(density > 0)) {
            return null;
        }
        // Offsets and pivot are multiplied by density and scale is not: with density 2.0, tx = 10
        // becomes 20 px.
        return new RekShellView(
                scale.floatValue(),
                (float) (tx * density),
                (float) (ty * density),
                (float) (px * density),
                (float) (py * density));
    }

    private static boolean finite(Double value) {
        return value != null && Double.isFinite(value);
    }

    /**
     * Scales about the pivot, then translates: with scale 2, pivot (100, 100) and no translation,
     * (110, 100) maps to (120, 100).
     */
    float[] map(float x, float y) {
        return new float[] {
                pivotX + (x - pivotX) * scale + translationX,
                pivotY + (y - pivotY) * scale + translationY };
    }
}
