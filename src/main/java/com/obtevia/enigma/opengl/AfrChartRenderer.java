/*
 * Draws an air/fuel gauge on a GL surface as a stack of coloured zone bands, with a grey bar for
 * the current reading and a text label at the lower right. onSurfaceChanged must run before
 * drawing, because it records the surface size and sets the projection that the pixel-to-unit
 * conversions depend on. Each onDrawFrame clears the screen, fills the bands through drawAfrAnalog
 * and draws the label through drawFrameText, using whatever the setters last stored. Chart values
 * are mapped onto 0..1 by valueToOpenGLX and clamped to minChartValue..maxChartValue.
 */
package com.obtevia.enigma.opengl;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES10;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import com.obtevia.android.opengl.OpenGLUtils;
import com.obtevia.enigma.Logger;

import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * AfrFrame用OpenGL ES上の3D描画定義クラス
 */
public class AfrChartRenderer implements GLSurfaceView.Renderer {
	
    /** ログ出力用のタグ */
	static final String LOG_TAG = "AfrChartRenderer";
	
    /** フォントサイズ */
    private int fontSize = 60;
    /* アルファ値 */
    private float alpha = 0.8f;
    /* 濃いめ領域の色 */
    private float[] afRichColor = {0.8f, 0.0f, 0.0f, 0.8f};
    /* 薄め領域の色 */
    private float[] afLeanColor = {0.0f, 0.0f, 0.8f, 0.8f};
    /* 丁度良い領域の色 */
    private float[] afJustColor = {0.0f, 1.0f, 0.0f, 0.8f};
    /* A/Fアナログ座標の色 */
    private float[] afAnalogColor = {0.2f, 0.2f, 0.2f, 0.8f};

    /* 頂点座標バッファ */
    private FloatBuffer textureVertexBuffer = null;
    /* テクスチャ座標バッファ */
    private FloatBuffer coordsBuffer = null;
    /* テクスチャID */
    private int[] textures = new int[1];
    /* テクスチャID */
    private int textureId = 0;
    
    /* 最小値 */
    private int minValue = 0;
    /** 最大値 */
    private int maxValue = 0;
    /* 最大チャート表示値 */
    private int maxChartValue = 1800;
    /* 最小チャート表示値 */
    private int minChartValue = 1300;
	/** 目盛り表示エリアの天点のY座標 */
    private static final float SCALE_TOP = 0.15f;
    /** 左端のX座標 */
    private static final float CHART_LEFT = 0f;
    /** 右端のX座標 */
    private static final float CHART_RIGHT = 1f;

    /**
     * Band boundaries and the current reading use the same scale as minChartValue..maxChartValue,
     * which is 1300..1800 by default. Values outside that range are drawn at its ends, so the
     * default afAnalog of 0 maps to 0.
     */
    private int afAnalog = 0;
    private int afLean = 1700;
    private int afRich = 1320;
    private int afJust = 1470;

	private static final float TPS_ANALOG_HEIGHT = 0.35f;

	private int width;
	private int height;
	private float aspectRatio;
    private String afText = "14.7";
    private int afColor = Color.WHITE;
    

    /* (非 Javadoc)
     * onSurfaceCreated メソッドのオーバーライド
     * View初期化時処理
     */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}
	
    /*
     * (非 Javadoc)
     * onSurfaceChanged メソッドのオーバーライド
     * View内容変更時処理
     */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		Logger.v(LOG_TAG, "onSurfaceChanged");
		// Stored for the pixel-to-unit conversions and for the label's font size.
		this.width = width;
		this.height = height;
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// The orthographic projection spans 0..aspectRatio across and 0..1 up, so one unit is the
		// surface height on both axes; a 900x300 surface gives x from 0 to 3.
		this.aspectRatio = (float) width / (float) height;
		gl.glOrthof(CHART_LEFT, aspectRatio, 0f, 1f, -100, 100);
	}

    /*
     * (非 Javadoc)
     * onDrawFrame メソッドのオーバーライド
     * View描画時処理
     */
    @Override
    public void onDrawFrame(GL10 gl) {
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		gl.glPushMatrix();
		gl.glClearColor(51.0f / 256.0f, 51.0f / 256.0f, 51.0f / 256.0f, alpha);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		// Colour arrays are on for the band fills; drawFrameText turns them off for the textured
		// label and back on afterwards.
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY); // デフォルトがオフのため
		
		drawAfrAnalog(gl);
		drawFrameText(gl);
        
		gl.glPopMatrix();
    }

    public void setFontSize(int fontSize){
    	this.fontSize = fontSize;
    }

    public void setMaxValue(int value) {
        this.maxValue = value;
	}

    public void setMinValue(int value) {
        this.minValue = value;
	}

    public void setMaxChartValue(int value) {
        this.maxChartValue = value;
	}

    public void setMinChartValue(int value) {
        this.minChartValue = value;
	}

	public void setAfAnalog(int afAnalog) {
		this.afAnalog = afAnalog;
	}

	public void setAfLean(int afLean) {
		this.afLean = afLean;
	}

	public void setAfRich(int afRich) {
		this.afRich = afRich;
	}

	public void setAfJust(int afJust) {
		this.afJust = afJust;
	}

	public void setAfText(String afText){
		this.afText = afText;
	}

	public void setAfColor(int color){
		this.afColor = color;
	}

    /**
     * AfrAnalog描画処理。
     * <p>
     * 薄め・丁度良い・濃いめの各領域と、A/Fアナログ値の領域を描画する。
     *
     * @param gl3d OpenGL ES
     */
    private void drawAfrAnalog(GL10 gl3d)
    {
    	// Zones run from the top of the range down: the lean band from maxChartValue to afLean,
    	// two two-colour bands for lean-to-just and just-to-rich, then the rich band down to
    	// minChartValue. With the defaults, afLean 1700 maps to 0.8 and afJust 1470 maps to 0.34.
    	OpenGLUtils.drawFillRectangle(gl3d,
    			CHART_LEFT, valueToOpenGLX(maxChartValue),
    			CHART_RIGHT, valueToOpenGLX(afLean),
    			afLeanColor);

    	OpenGLUtils.drawFillRectangle(gl3d,
    			CHART_LEFT, valueToOpenGLX(afLean),
    			CHART_RIGHT, valueToOpenGLX(afJust),
    			afLeanColor, afJustColor);

    	OpenGLUtils.drawFillRectangle(gl3d,
    			CHART_LEFT, valueToOpenGLX(afJust),
    			CHART_RIGHT, valueToOpenGLX(afRich),
    			afJustColor, afRichColor);

    	OpenGLUtils.drawFillRectangle(gl3d,
    			CHART_LEFT, valueToOpenGLX(afRich),
    			CHART_RIGHT, valueToOpenGLX(minChartValue),
    			afRichColor);

    	// The reading's bar runs from maxChartValue down to afAnalog and is drawn after the zones;
    	// a reading of 1600 covers 0.6 to 1.
    	OpenGLUtils.drawFillRectangle(gl3d,
    			CHART_LEFT, valueToOpenGLX(maxChartValue),
    			CHART_RIGHT, valueToOpenGLX(afAnalog),
    			afAnalogColor);
    }

    /**
     * A/F値の文字列描画処理。
     *
     * @param gl3d OpenGL ES
     */
    private void drawFrameText(GL10 gl3d)
    {
        // New buffers are allocated each frame: 12 floats hold four x,y,z vertices and 8 hold four
        // u,v pairs for the label quad.
        textureVertexBuffer = OpenGLUtils.allovateFloatBuffer(12);
        coordsBuffer = OpenGLUtils.allovateFloatBuffer(8);
        gl3d.glEnable(GL10.GL_TEXTURE_2D); // テクスチャ描画のため
        gl3d.glDisableClientState(GL10.GL_COLOR_ARRAY);

        // The font size is a third of the surface width in pixels, for example 300 on a
        // 900-pixel-wide surface, and 0.01 is measured in from the right edge.
        drawText(gl3d, afText,
        		0.01f, 0.02f,
        		width/3, afColor);

        gl3d.glDisable(GL10.GL_TEXTURE_2D);
        // Re-enabling colour arrays restores the client state the band fills were drawn with.
        gl3d.glEnableClientState(GL10.GL_COLOR_ARRAY);
        textureVertexBuffer.clear();
        coordsBuffer.clear();
    }

    /**
     * 値を座標値に変換。
     * <p>
     * 指定した値に対応するOpenGLESの座標値を返す。
     *
     * @param value 値
     * @return OpenGLESの座標値
     */
    private float valueToOpenGLX(int value)
    {
        // Clamps to 0 or 1 and otherwise returns the value's fraction of the chart range; for
        // example, 1470 in 1300..1800 gives 170/500 = 0.34. maxChartValue must be greater than
        // minChartValue.
        if(value < minChartValue)
        {
            return CHART_LEFT;
        }
        if(value > maxChartValue)
        {
            return CHART_RIGHT;
        }
        return (float)(value - minChartValue) / (maxChartValue - minChartValue);
    }
    
    /**
     * 文字列描画処理
     * @param gl3d gl3d
     * @param text 描画文字列
     * @param x 右端からの距離
     * @param y y座標
     * @param fontSize フォントサイズ
     * @param color 色
     */
    private void drawText(GL10 gl3d, String text, float x, float y, int fontSize, int color) {
    	// Uploads the text as a one-off texture and draws it on a quad whose right edge lies x in
    	// from the surface's right side, since pxWidthToOpenGLWidth(width) equals aspectRatio. The
    	// quad is one bitmap width wide and fontSize pixels tall, with y as its bottom;
    	// aspectRatio 3 and x 0.01 put the right edge at 2.99.
    	float widthOfText = 0.0f;

        // A texture name is generated per call and deleted at the end, so no texture outlives one
        // draw.
        gl3d.glGenTextures(1, this.textures, 0);
        // テクスチャIDを取得
        textureId = textures[0];
        gl3d.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        
        // 文字列からBitmap生成
        Bitmap bitmap = OpenGLUtils.createTextBitmap(text, fontSize, color, false);
        
        // bitmap pixel単位での文字列の幅
        widthOfText = bitmap.getWidth();
        // bitmapをテクスチャとして設定
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        
        // Linear filtering and source-alpha blending let the bitmap's transparent pixels show the
        // bands beneath. GL_BLEND is never disabled in this class, so it stays on for later
        // frames.
        gl3d.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GLES10.GL_LINEAR);
        gl3d.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GLES10.GL_LINEAR);
        gl3d.glBlendFunc(GLES10.GL_SRC_ALPHA, GLES10.GL_ONE_MINUS_SRC_ALPHA);
        // After this the bitmap is recycled, which comes only once texImage2D has copied its
        // pixels into the texture.
        gl3d.glEnable(GLES10.GL_BLEND);
        
        // Bitmapのメモリを解放
        bitmap.recycle();
        
        // OpenGL単位での補正された文字列の幅
        float correctedWidthOfText = pxWidthToOpenGLWidth(OpenGLUtils.getTextSizeOfBitmap(text, fontSize));
        // OpenGL単位での描画Bitmapの幅
        float widthOfBitmap = pxWidthToOpenGLWidth(widthOfText);
        // OpenGL単位での描画Bitmapの高さ
        float heightOfText = pxHeightToOpenGLHeight(fontSize);
        // 2描画頂点のX座標（左上）
        float xOfLeftTopDown = ((pxWidthToOpenGLWidth((float)this.width)) - x) - widthOfBitmap;
        // 2描画頂点のX座標（右下）
        float xOfRightTopDown = (pxWidthToOpenGLWidth((float)this.width)) - x;
        // 2描画頂点のY座標（右上）
        float yOfLeftRightTop = y + heightOfText;
        // 2描画頂点のY座標（右下）
        float yOfLeftRightDown = y;

        // 描画する領域の頂点座標を指定
        float[] textureVertexArray = new float[] {
            xOfLeftTopDown, yOfLeftRightTop, 0,
            xOfLeftTopDown, yOfLeftRightDown, 0,
            xOfRightTopDown, yOfLeftRightTop, 0,
            xOfRightTopDown, yOfLeftRightDown, 0
        };
        // テクスチャを貼り付ける領域のテクスチャ座標を指定
        // This trims the texture's v coordinate to one font size of height from the bitmap. For a
        // 200px bitmap at 60px, v = (200-60)/200 = 0.7.
        float vOfTextBottom = (widthOfText - 1.0f * fontSize) / widthOfText;

        // Top vertices take v 1.0 and bottom ones vOfTextBottom, matching the top-left,
        // bottom-left, top-right, bottom-right order that GL_TRIANGLE_STRIP draws as two
        // triangles.
        float[] textureCoordsArray = new float[] {
                0.0f, 1.0f,
                0.0f, vOfTextBottom,
                1.0f, 1.0f,
                1.0f, vOfTextBottom
            };
        
        // 頂点指定
        textureVertexBuffer.position(0);
        // Each buffer is rewound after put so GL reads from its first element.
        textureVertexBuffer.put(textureVertexArray);
        textureVertexBuffer.position(0);
        gl3d.glVertexPointer(3, GLES10.GL_FLOAT, 0, textureVertexBuffer);
        gl3d.glEnableClientState(GLES10.GL_VERTEX_ARRAY);

        // テクスチャ座標指定
        coordsBuffer.position(0);
        coordsBuffer.put(textureCoordsArray);
        coordsBuffer.position(0);
        gl3d.glTexCoordPointer(2, GLES10.GL_FLOAT, 0, coordsBuffer);
        gl3d.glEnableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);

        // 描画
        gl3d.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        
        // テクスチャIDを開放
        gl3d.glDeleteTextures(1, textures, 0);
    }
    
    /**
     * pixelの幅単位をOpenGLの幅（座標）に変換する。
     * @param pxWidth pixelの幅
     * @return openGLでの幅（座標）
     */
    private float pxWidthToOpenGLWidth(float pxWidth) {
    	// aspectRatio / width equals 1 / height, so a pixel is the same size in units on both
    	// axes, for example 1/300 on a 900x300 surface; width and height come from
    	// onSurfaceChanged.
    	return this.aspectRatio / (float)this.width * pxWidth;
    }
    
    /**
     * pixelの高さ単位をOpenglの高さ（座標）に変換する。
     * @param pxHeight pixelの高さ
     * @return openGLでの高さ（座標）
     */
    private float pxHeightToOpenGLHeight(float pxHeight) {
    	// One unit of height is the whole surface height, so 60 pixels on a 300-pixel-tall surface
    	// is 0.2.
    	return 1.0f / (float)this.height * pxHeight;
    }

}
