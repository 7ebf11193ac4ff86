package com.obtevia.enigma.model;

import com.obtevia.android.model.ChartModel;
import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.entity.CollectionData;

/**
 * アイドル水温設定データモデル
 */
public class IdleTempModel implements ChartModel {
    /**
     * Shared across instances; the last constructor call sets the limits for all of them.
     */
    private static int max = 0;
    private static int min = 0;

    private CollectionData[] datas;

    private BaseApplication application;

    /**
     * コンストラクタ
     */
    public IdleTempModel(CollectionData[] datas, BaseApplication application) {
        this.datas = datas;
        this.application = application;
        max = application.getIdleTempMax();
        min = application.getIdleTempMin();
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
        // Multiplies before dividing, so the last tick reaches the whole range.
        return index * (getYMax() - getYMin()) / (getYScaleCount() - 1);
    }

    @Override
    public int getYWithX(int index) {
        // The Y value is an offset from min, and out-of-range values are not clamped.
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
        // Stores y exactly as given; callers must supply an absolute value within range.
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
        // Adds min back so the label shows an absolute value, not the offset.
        return "" + (getYWithIndex(index) + getYMin());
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
