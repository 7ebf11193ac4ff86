package com.obtevia.enigma.model;

import com.obtevia.android.model.ChartModel;
import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.entity.CollectionData;

/**
 * 水温点火遅角設定データモデル
 */
public class EngineTempSparkDelayModel implements ChartModel {
    /**
     * Static and overwritten by each constructor, so every instance shares the last limits read.
     */
    private static int max = 0;
    private static int min = 0;

    private CollectionData[] datas;
    private BaseApplication application;
    /**
     * コンストラクタ
     */
    public EngineTempSparkDelayModel(CollectionData[] datas, BaseApplication application) {
        // Keeps a reference to the caller's array, so edits here change the caller's data.
        this.datas = datas;
        this.application = application;
        max = application.getEngineTempSparkDelayMax();
        min = application.getEngineTempSparkDelayMin();
    }

    /**
     * スケール数取得
     *
     * @return スケール数
     */
    @Override
    public int getXScaleCount() {
        return datas.length;
    }

    @Override
    public int getX(int index) {
        return datas[index].param;
    }

    /**
     * 算出したY座標値の取得
     *
     * @param index インデックス
     * @return Y座標値
     */
    @Override
    public int getYWithIndex(int index) {
        // Multiplies before dividing, so the top tick reaches max.
        return index *
                (getYMax() - getYMin()) /
                        (getYScaleCount() - 1);
    }

    /**
     * Y座標値の取得
     *
     * @param index インデックス
     * @return Y座標値
     */
    @Override
    public int getYWithX(int index) {
        // Returns an offset from min rather than an absolute value, and it is not clamped.
        return datas[index].value - getYMin();
    }

    /**
     * Y座標値の設定
     *
     * @param y Y座標値
     * @param index インデックス
     */
    @Override
    public void setYWithX(int y, int index) {
        // Stores y as given, with no clamping and no re-adding of min.
        datas[index].value = y;
    }

    /**
     * X軸目盛文字列の取得
     *
     * @param index 多項目の場合のパラメータ
     * @return 目盛文字列
     */
    @Override
    public Object getXScaleTitle(int index) {
        if (index % 2 == 0)
            return "" + String.valueOf(datas[index].param);
        return "";
    }

    /**
     * Y軸目盛文字列の取得
     *
     * @param index インデックス
     * @return 目盛文字列
     */
    @Override
    public Object getYScaleTitle(int index) {
        // Adds min back to the tick offset and shows it in tenths, so an offset of 50 with min
        // -100 is labelled " -5.0".
        float f = ((float) getYWithIndex(index) + getYMin()) / 10.0f;
        return "" + String.format("%5.1f", f);
    }

    /**
     * Y座標の最大を取得します。
     *
     * @return 最大値
     */
    public static int getYMax() {
        return max;
    }

    /**
     * Y座標の最小値を取得します。
     *
     * @return 最小値
     */
    public static int getYMin() {
        return min;
    }

    @Override
    public int getYScaleCount() {
        return 11;
    }
}
