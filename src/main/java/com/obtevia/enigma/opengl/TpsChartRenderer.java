/*
 * Draws a throttle position chart on a GL surface: coloured bands for the low and high limits
 * across the chart range, a black bar up to the current reading, and 0% and 100% labels.
 * onSurfaceChanged must run first, because it records the surface size and sets the projection the
 * conversions use. Each frame draws the limit bands, then the reading bar, then the labels, from
 * whatever the setters last stored. The chart range and value fields all start at 0, so
 * minChartValue and maxChartValue must be set to different values before a frame is drawn.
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
 * TpsFrame用OpenGL ES上の3D描画定義クラス
 */
public class TpsChartRenderer implements GLSurfaceView.Renderer {
	
    /** ログ出力用のタグ */
	static final String LOG_TAG = "TpsChartRenderer";
	
    /** フォントサイズ */
    private int fontSize = 20;
    /* 実際のスロットル開度アナログ座標色 */
    private float[] tpsAnalogColor = {0.0f, 0.0f, 0.0f, 1.0f};
    /**
     * Fill colours for the band below low, the band above high, the span between low and high, and
     * the span where high is below low.
     */
    private float[] tpsLowColor = {0.0f, 0.0f, 1.0f, 1.0f};
    private float[] tpsHighColor = {1.0f, 0.0f, 0.0f, 1.0f};
    private float[] tpsSpaceColor = {0.0f, 1.0f, 0.0f, 1.0f};
    private float[] tpsOverlapColor = {1.0f, 0.0f, 1.0f, 1.0f};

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
    private int maxChartValue = 0;
    /* 最小チャート表示値 */
    private int minChartValue = 0;
    /** 天点 */
    private static final float CHART_TOP = 1f;
    /* 底点 */
    private static final float CHART_BOTTOM = 0.3f;
    /** 目盛り表示エリアの天点のY座標 */
    private static final float SCALE_TOP = 0.02f;

	/** 実際のTPS値 */
    private int tpsAnalog = 0;
    /* 上限値 */
    private int tpsHigh = 0;
    /* 下限値 */
    private int tpsLow = 0;

	/**
	 * The reading bar's height; drawTpsAnalog draws it from 0.5 to 1.5 times this height below
	 * CHART_TOP, that is from 0.825 down to 0.475.
	 */
	private static final float TPS_ANALOG_HEIGHT = 0.35f;

	private int width;
	private int height;
	private float aspectRatio;
    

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
		this.width = width;
		this.height = height;
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		this.aspectRatio = (float) width / (float) height;
		// x runs 0..aspectRatio and y 0..1, and valueToOpenGLX scales chart values across that
		// full width.
		gl.glOrthof(0.0f, aspectRatio, 0f, 1f, -100, 100);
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
		gl.glClearColor(51.0f / 256.0f, 51.0f / 256.0f, 51.0f / 256.0f, 1.0f);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		// Colour arrays are on for the fills; drawScale switches them off for the textured labels
		// and back on afterwards.
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY); // デフォルトがオフのため
		
		// In this order the reading bar is painted after the limit bands, and the labels come
		// last.
		drawTpsValues(gl);
		drawTpsAnalog(gl);
		drawScale(gl);
        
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

	public void setTpsAnalog(int tpsAnalog) {
		this.tpsAnalog = tpsAnalog;
	}

	public void setTpsHigh(int tpsHigh) {
		this.tpsHigh = tpsHigh;
	}

	public void setTpsLow(int tpsLow) {
		this.tpsLow = tpsLow;
	}

    /**
     * 実際のTpsAnalog描画処理。
     * <p>
     * 実際のTPS値までを帯として描画する。
     *
     * @param gl3d OpenGL ES
     */
    private void drawTpsAnalog(GL10 gl3d)
    {
		// The bar starts at 0, which is where valueToOpenGLX puts minChartValue, and ends at the
		// reading with no clamping, so a reading below minChartValue gives a negative end.
		OpenGLUtils.drawFillRectangle(gl3d,
				0f, CHART_TOP - TPS_ANALOG_HEIGHT / 2f,
				valueToOpenGLX(tpsAnalog), CHART_TOP - TPS_ANALOG_HEIGHT * 1.5f,
				tpsAnalogColor);
	}

    /**
     * TPS Low~Highを描画
     * <p>
     * 下限値以下、上限値以上、および下限値と上限値の間（重なり）の領域を描画する。
     *
     * @param gl3d OpenGL ES
     */
    private void drawTpsValues(GL10 gl3d)
    {
    	// Each band is drawn only when it has width. With range 0..1000, low 200 and high 800 give
    	// blue 0..200, red 800..1000 and green 200..800.
    	if(tpsLow > minChartValue) {
        	OpenGLUtils.drawFillRectangle(gl3d,
        			valueToOpenGLX(minChartValue), CHART_BOTTOM,
        			valueToOpenGLX(tpsLow), CHART_TOP,
        			tpsLowColor);
    	}
    	if(tpsHigh < maxChartValue) {
    		OpenGLUtils.drawFillRectangle(gl3d,
        			valueToOpenGLX(tpsHigh), CHART_BOTTOM,
        			valueToOpenGLX(maxChartValue), CHART_TOP,
        			tpsHighColor);
    	}
    	if(tpsHigh > tpsLow) {
    		OpenGLUtils.drawFillRectangle(gl3d,
        			valueToOpenGLX(tpsLow), CHART_BOTTOM,
        			valueToOpenGLX(tpsHigh), CHART_TOP,
        			tpsSpaceColor);
    	} else if(tpsHigh < tpsLow){
    		// When high is below low, the crossed span is drawn in magenta after the blue and red
    		// bands; for example, low 600 and high 400 give magenta over 400..600. Equal limits
    		// draw nothing between them.
    		OpenGLUtils.drawFillRectangle(gl3d,
        			valueToOpenGLX(tpsHigh), CHART_BOTTOM,
        			valueToOpenGLX(tpsLow), CHART_TOP,
        			tpsOverlapColor);
    	}
    }

    /**
     * 目盛り描画処理。
     * <p>
     * 目盛り値を描画する。
     *
     * @param gl3d OpenGL ES
     */
    private void drawScale(GL10 gl3d)
    {
        // New buffers are allocated each frame: 12 floats for four x,y,z vertices and 8 for four
        // u,v pairs.
        textureVertexBuffer = OpenGLUtils.allovateFloatBuffer(12);
        coordsBuffer = OpenGLUtils.allovateFloatBuffer(8);
        gl3d.glEnable(GL10.GL_TEXTURE_2D); // テクスチャ描画のため
        gl3d.glDisableClientState(GL10.GL_COLOR_ARRAY);

        // Labels sit at SCALE_TOP 0.02, below the bands that start at CHART_BOTTOM 0.3, and are
        // centred on the positions of minValue and maxValue.
        drawText(gl3d, "0%",
        		valueToOpenGLX(minValue), SCALE_TOP,
        		fontSize, Color.WHITE);

        drawText(gl3d, "100%",
        		valueToOpenGLX(maxValue), SCALE_TOP,
        		fontSize, Color.WHITE);

        gl3d.glDisable(GL10.GL_TEXTURE_2D);
        gl3d.glEnableClientState(GL10.GL_COLOR_ARRAY);
        textureVertexBuffer.clear();
        coordsBuffer.clear();
    }

    /**
     * x軸の目盛り値を座標値に変換。
     * <p>
     * 指定した値に対応するOpenGLESのX座標値を返す。
     *
     * @param value 値
     * @return OpenGLESのX座標値
     */
    private float valueToOpenGLX(int value)
    {
        // A linear map with no clamping: minChartValue gives 0 and maxChartValue gives
        // aspectRatio. For example, 250 in 0..1000 with aspectRatio 3 gives 0.75.
        return (aspectRatio / (maxChartValue - minChartValue)) *
    			(float)(value - minChartValue);
    }
    
    /**
     * 文字列描画処理
     * @param gl3d gl3d
     * @param text 描画文字列
     * @param x x座標（文字列の中心）
     * @param y y座標
     * @param fontSize フォントサイズ
     * @param color 色
     */
    private void drawText(GL10 gl3d, String text, float x, float y, int fontSize, int color) {
    	// Uploads the text as a one-off texture and draws it on a quad fontSize*1.2 pixels tall,
    	// with y as its bottom edge. The left edge is x minus half the measured text width and the
    	// quad spans the full bitmap width, so any bitmap width beyond the text extends to the
    	// right. With fontSize 20 on a 300-pixel-tall surface the height is 24/300 = 0.08.
    	float widthOfText = 0.0f;

        // A texture name is created here and deleted at the end of the call, so none persists
        // between labels.
        gl3d.glGenTextures(1, this.textures, 0);
        // テクスチャIDを取得
        textureId = textures[0];
        gl3d.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        
        // 文字列からBitmap生成
        Bitmap bitmap = OpenGLUtils.createTextBitmap(text, fontSize, color, true);
        
        // bitmap pixel単位での文字列の幅
        widthOfText = bitmap.getWidth();
        // bitmapをテクスチャとして設定
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        
        // Linear filtering and source-alpha blending let transparent bitmap pixels show the chart
        // beneath. GL_BLEND is never disabled in this class, so it stays on for later frames.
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
        float heightOfText = pxHeightToOpenGLHeight(fontSize * 1.2f);
        // 2描画頂点のX座標（左上）
        float xOfLeftTopDown = x - (correctedWidthOfText / 2);
        // 2描画頂点のX座標（右下）
        float xOfRightTopDown = xOfLeftTopDown + widthOfBitmap;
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
        // The row height is 1.2 times the font size, matching heightOfText above, and v is trimmed
        // to that band.
        float vOfTextBottom = (widthOfText - 1.2f * fontSize) / widthOfText;

        // Top vertices take v 1.0 and bottom ones vOfTextBottom, in the top-left, bottom-left,
        // top-right, bottom-right order that GL_TRIANGLE_STRIP draws as two triangles.
        float[] textureCoordsArray = new float[] {
                0.0f, 1.0f,
                0.0f, vOfTextBottom,
                1.0f, 1.0f,
                1.0f, vOfTextBottom
            };
        
        // 頂点指定
        textureVertexBuffer.position(0);
        // Rewinding after put makes GL read the data from the first element.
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
    	// aspectRatio / width equals 1 / height, so pixels are square in GL units; width and
    	// height must already be set by onSurfaceChanged.
    	return this.aspectRatio / (float)this.width * pxWidth;
    }
    
    /**
     * pixelの高さ単位をOpenglの高さ（座標）に変換する。
     * @param pxHeight pixelの高さ
     * @return openGLでの高さ（座標）
     */
    private float pxHeightToOpenGLHeight(float pxHeight) {
    	// One unit is the whole surface height, so 24 pixels on a 300-pixel-tall surface is 0.08.
    	return 1.0f / (float)this.height * pxHeight;
    }

}
