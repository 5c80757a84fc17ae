/*
 * Frame producers call setSize and then queueFrame per endpoint from their own threads, while
 * GLSurfaceView runs the surface and draw callbacks on its render thread; the frames and sizes
 * maps are shared under the frames lock. setSize must come first, because queueFrame drops frames
 * until a matching size is stored. onSurfaceCreated builds the shader program and textures for
 * stored sizes, and each draw re-uploads the kept frames.
 */
package com.quickblox.module.videochat_webrtc.render;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.EnumMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.webrtc.VideoRenderer;

/**
 * Shows the two videos of a call: the remote one fills the view, the local one sits in its lower
 * right quarter. The latest I420 frame of each endpoint is drawn as three luminance textures
 * through a YUV to RGB shader, turned by that endpoint's orientation in degrees. While the video
 * mode is NOT_ACTIVE the local video is hidden.
 */
public class VideoStreamsView extends GLSurfaceView implements GLSurfaceView.Renderer {

    public enum Endpoint {LOCAL, REMOTE}

    public enum VIDEO_MODE {ACTIVE, NOT_ACTIVE}

    private static final String VERTEX_SHADER = "attribute vec2 in_pos;\nattribute vec2 in_tc;\n"
            + "uniform mat2 rotation;\nvarying vec2 interp_tc;\n"
            + "void main() {\n  gl_Position = vec4(rotation * in_pos, 0.0, 1.0);\n  interp_tc = in_tc;\n}\n";
    /**
     * Each plane is sampled from its red channel, which GL_LUMINANCE textures fill; chroma is
     * shifted from its 0.5 centre to zero before the conversion.
     */
    private static final String FRAGMENT_SHADER = "precision mediump float;\nvarying vec2 interp_tc;\n"
            + "uniform sampler2D y_tex;\nuniform sampler2D u_tex;\nuniform sampler2D v_tex;\n"
            + "void main() {\n  float y = texture2D(y_tex, interp_tc).r;\n"
            + "  float u = texture2D(u_tex, interp_tc).r - 0.5;\n  float v = texture2D(v_tex, interp_tc).r - 0.5;\n"
            + "  gl_FragColor = vec4(y + 1.403 * v, y - 0.344 * u - 0.714 * v, y + 1.77 * u, 1.0);\n}\n";
    /** A full-view strip of two triangles: x, y, then texture u, v for each corner. */
    private static final float[] QUAD = {-1, 1, 0, 0, -1, -1, 0, 1, 1, 1, 1, 0, 1, -1, 1, 1};

    /**
     * The latest accepted frame per endpoint; this map is also the lock guarding sizes and the
     * frame handoff to the render thread.
     */
    private final EnumMap<Endpoint, VideoRenderer.I420Frame> frames = new EnumMap<Endpoint, VideoRenderer.I420Frame>(Endpoint.class);
    private final EnumMap<Endpoint, int[]> sizes = new EnumMap<Endpoint, int[]>(Endpoint.class);
    /**
     * Three texture ids per endpoint, for the Y, U and V planes in that order, valid only in the
     * GL context that made them.
     */
    private final EnumMap<Endpoint, int[]> textures = new EnumMap<Endpoint, int[]>(Endpoint.class);
    private volatile int localOrientation;
    private volatile int remoteOrientation;
    private volatile VIDEO_MODE videoMode = VIDEO_MODE.ACTIVE;
    /**
     * Zero until onSurfaceCreated runs, which setSize uses to tell whether GL objects can be made
     * yet.
     */
    private int program;
    private int viewWidth;
    private int viewHeight;

    public VideoStreamsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
        setRenderer(this);
        // Redraws happen only on requestRender, which is why every setter and queueFrame ends with
        // that call.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public void setLocalOrientation(int degrees) {
        localOrientation = degrees;
        requestRender();
    }

    public void setRemoteOrientation(int degrees) {
        remoteOrientation = degrees;
        requestRender();
    }

    public void setVideoMode(VIDEO_MODE mode) {
        videoMode = mode;
        if (VIDEO_MODE.NOT_ACTIVE.equals(mode)) {
            synchronized (frames) {
                // Dropping the kept local frame makes it vanish on the next draw, since queueFrame
                // won't replace it while the mode stays NOT_ACTIVE.
                frames.remove(Endpoint.LOCAL);
            }
        }
        requestRender();
    }

    /** Runs on the render thread (queueEvent): (re)allocates the endpoint's textures at this size. */
    public void setSize(Endpoint stream, int width, int height) {
        synchronized (frames) {
            sizes.put(stream, new int[]{width, height});
            // An old frame of the previous size would not fit the reallocated textures, so it is
            // discarded.
            frames.remove(stream);
        }
        if (program != 0) {
            allocateTextures(stream);
        }
    }

    /** Keeps the endpoint's latest frame for the next draw; frames of another size than set are dropped. */
    public void queueFrame(Endpoint stream, VideoRenderer.I420Frame frame) {
        if (Endpoint.LOCAL.equals(stream) && VIDEO_MODE.NOT_ACTIVE.equals(videoMode)) {
            return;
        }
        synchronized (frames) {
            int[] size = sizes.get(stream);
            // Example: after setSize(REMOTE, 640, 480) a 320x240 remote frame is ignored; without
            // any setSize every frame is ignored.
            if (size == null || size[0] != frame.width || size[1] != frame.height) {
                return;
            }
            frames.put(stream, frame);
        }
        requestRender();
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        GLES20.glUseProgram(program);
        FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quad.put(QUAD).position(0);
        int position = GLES20.glGetAttribLocation(program, "in_pos");
        GLES20.glEnableVertexAttribArray(position);
        // Stride 16 bytes spans four floats per corner; positions start at float 0 and texture
        // coordinates at float 2 of the same buffer.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
        quad.position(2);
        int texCoord = GLES20.glGetAttribLocation(program, "in_tc");
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "y_tex"), 0);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "u_tex"), 1);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "v_tex"), 2);
        GLES20.glClearColor(0, 0, 0, 1);
        // A new surface means a new GL context: the old textures are gone.
        textures.clear();
        synchronized (frames) {
            for (Endpoint stream : sizes.keySet()) {
                allocateTextures(stream);
            }
        }
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        // The viewport is reset each frame because drawing LOCAL leaves it at the lower right
        // quarter.
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        synchronized (frames) {
            // REMOTE is drawn first so LOCAL lands on top of it.
            for (Endpoint stream : new Endpoint[]{Endpoint.REMOTE, Endpoint.LOCAL}) {
                VideoRenderer.I420Frame frame = frames.get(stream);
                int[] planes = textures.get(stream);
                // An endpoint without a kept frame or textures is skipped, for example LOCAL while
                // the mode is NOT_ACTIVE.
                if (frame == null || planes == null) {
                    continue;
                }
                for (int i = 0; i < 3; i++) {
                    // Chroma planes are half size each way: a 640x480 frame uploads Y at 640x480
                    // and U and V at 320x240.
                    int width = i == 0 ? frame.width : frame.width / 2;
                    int height = i == 0 ? frame.height : frame.height / 2;
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, planes[i]);
                    GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width, height, GLES20.GL_LUMINANCE,
                            GLES20.GL_UNSIGNED_BYTE, packed(frame.yuvPlanes[i], frame.yuvStrides[i], width, height));
                }
                if (Endpoint.LOCAL.equals(stream)) {
                    // GL's origin is the lower left, so for a 1080x1920 view this quarter starts
                    // at (540, 0) with size 540x960.
                    GLES20.glViewport(viewWidth / 2, 0, viewWidth / 2, viewHeight / 2);
                }
                double radians = Math.toRadians(Endpoint.LOCAL.equals(stream) ? localOrientation : remoteOrientation);
                float cos = (float) Math.cos(radians);
                float sin = (float) Math.sin(radians);
                // GLSL reads this column by column, giving x' = x cos - y sin and y' = x sin + y
                // cos: at 90 degrees the corner (1, 1) moves to (-1, 1).
                GLES20.glUniformMatrix2fv(GLES20.glGetUniformLocation(program, "rotation"), 1, false,
                        new float[]{cos, sin, -sin, cos}, 0);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            }
        }
    }

    private void allocateTextures(Endpoint stream) {
        // Texture ids are generated once per endpoint per context and reused when setSize changes
        // the size.
        int[] planes = textures.get(stream);
        if (planes == null) {
            planes = new int[3];
            GLES20.glGenTextures(3, planes, 0);
            textures.put(stream, planes);
        }
        int[] size = sizes.get(stream);
        for (int i = 0; i < 3; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, planes[i]);
            // A null source only reserves storage of the plane's size; onDrawFrame fills it with
            // glTexSubImage2D.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, i == 0 ? size[0] : size[0] / 2,
                    i == 0 ? size[1] : size[1] / 2, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            // In GLES 2.0 textures whose sides are not powers of two are complete only with
            // clamp-to-edge wrapping and non-mipmap filtering.
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
    }

    /** The plane's rows without the padding of its stride, as GL wants them. */
    private static ByteBuffer packed(ByteBuffer plane, int stride, int width, int height) {
        if (stride == width) {
            return plane;
        }
        ByteBuffer rows = ByteBuffer.allocateDirect(width * height);
        // A duplicate lets the loop move position and limit without touching the plane's own.
        ByteBuffer source = plane.duplicate();
        for (int row = 0; row < height; row++) {
            // Example: width 320 and stride 384 copy bytes 0 to 319, then 384 to 703, and so on,
            // one row at a time.
            source.limit(row * stride + width).position(row * stride);
            rows.put(source);
        }
        rows.flip();
        return rows;
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
