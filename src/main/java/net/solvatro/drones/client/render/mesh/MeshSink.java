package net.solvatro.drones.client.render.mesh;

/**
 * What rendering writes into: a transform stack plus drawing of cached
 * {@link Mesh}es.
 */
public interface MeshSink {

    /** Rendering pass. */
    enum Layer { SOLID, TRANSLUCENT, ADDITIVE }

    // ---- Transform stack ----

    void push();

    /**
     * Each pop must match an earlier push. Draws between them see every transform applied since
     * that push.
     */
    void pop();

    void translate(float x, float y, float z);

    /** Degrees. */
    void rotateX(float degrees);

    /** Degrees. */
    void rotateY(float degrees);

    /** Degrees. */
    void rotateZ(float degrees);

    void scale(float x, float y, float z);

    /**
     * Emits a cached mesh through the current transform.
     *
     * @param alpha alpha multiplier
     */
    void draw(Mesh mesh, Layer layer, float alpha);

    /** Convenience: solid layer, full alpha. */
    default void draw(Mesh mesh) {
        draw(mesh, Layer.SOLID, 1f);
    }
}
