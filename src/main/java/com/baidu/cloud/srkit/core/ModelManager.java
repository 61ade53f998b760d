/*
 * Chooses a model file name for a given frame size and frame rate from a fixed table of four
 * entries, each with a relative cost, using a device power figure kept through PrefStore.
 * setDevicePower must store a positive measurement first; until then selectModel falls back to the
 * first entry and getExpectedFps returns 0.
 */
package com.baidu.cloud.srkit.core;

import android.content.Context;

import java.util.ArrayList;

public class ModelManager {

    /**
     * One table row: file name, a cost that selectModel compares against power per pixel per
     * frame, and a display label.
     */
    static class ModelEntry {
        String fileName;
        int cost;
        String label;

        public ModelEntry(String fileName, int cost, String label) {
            this.fileName = fileName;
            this.cost = cost;
            this.label = label;
        }
    }

    /**
     * Entries are appended in ascending cost order (16, 24, 43, 95), which the strategy 0 scan in
     * selectModel relies on.
     */
    private static ArrayList<ModelEntry> models = new ArrayList<>();
    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile ModelManager instance;

    private ModelManager() {
        models.add(new ModelEntry("VideoEnhance_SuperResolution_simple_android_gpu.lite.dpmodel.encrypted", 16, "简单模型"));
        models.add(new ModelEntry("VideoEnhance_SuperResolution_middle_android_gpu.lite.dpmodel.encrypted", 24, "中等模型"));
        models.add(new ModelEntry("VideoEnhance_SuperResolution_advance_android_gpu.lite.dpmodel.encrypted", 43, "高级模型"));
        models.add(new ModelEntry("VideoEnhance_SuperResolution_complex_android_gpu.lite.dpmodel.encrypted", 95, "复杂模型"));
    }

    public static ModelManager getInstance() {
        if (instance == null) {
            synchronized (ModelManager.class) {
                if (instance == null) {
                    // The constructor is the only place that fills models, so it must run just
                    // once.
                    instance = new ModelManager();
                }
            }
        }
        return instance;
    }

    public String getModelLabel(String fileName) {
        for (ModelEntry model : models) {
            if (model.fileName.equals(fileName)) {
                return model.label;
            }
        }
        // Unmatched names, including null, get this placeholder.
        return "N/A";
    }

    public long getDevicePower(Context context) {
        // -1 means nothing has been stored yet; callers test for exactly this value.
        return PrefStore.getLong(context, "device_power", -1);
    }

    public void setDevicePower(Context context, long fps1_wh) {
        // Non-positive measurements are ignored, keeping any earlier value.
        if (fps1_wh > 0) {
            // 当fps == 1时的 w * h * models[0].cost积
            long power = (long) (129600L * models.get(0).cost * 1000.0 / fps1_wh);
            PrefStore.putLong(context, "device_power", power);
        }
    }

    public String selectModel(Context context, int width, int height, float fps, int strategy) {
        long devicePower = getDevicePower(context);
        if (devicePower == -1 || width == 0 || height == 0 || fps == 0) {
            SrLog.warn("devicepower or w*h*fps invalid, return default model");
            return models.get(0).fileName;
        }

        SrLog.info("find model for width " + width + ", height " + height + ", fps " + fps + ", devicepower " + devicePower + ", strategy " + strategy);

        // Float division truncated to int: power 4,000,000 at 100x100 and 10 fps gives a budget of
        // 40.
        int targetCost = (int) (devicePower / (fps * width * height));
        int minCost = Integer.MAX_VALUE;
        ModelEntry targetModel = models.get(0);

        if (strategy == 0) {
            // 按照 「设备算力上限」 的策略
            for (int i = models.size() - 1; i >= 0; i--) {
                // Scanning from the costliest entry down, the first that fits wins: budget 40
                // picks cost 24, and a budget under 16 keeps the first entry.
                if (models.get(i).cost <= targetCost) {
                    targetModel = models.get(i);
                    break;
                }
            }
        } else {
            // 按照 「设备算力最大化利用」 的策略
            for (ModelEntry model : models) {
                int delta = Math.abs(targetCost - model.cost);
                // Strict less-than keeps the cheaper entry on ties; budget 40 gives deltas 24, 16,
                // 3, 55 and picks cost 43.
                if (delta < minCost) {
                    minCost = delta;
                    targetModel = model;
                }
            }
        }

        // Only logged: power 4,000,000 at 100x100 with cost 24 gives about 16.7.
        float expectedFps = (float) devicePower / (width * height * targetModel.cost);
        SrLog.info("use model " + targetModel.fileName + " with expected fps " + expectedFps);
        return targetModel.fileName;
    }

    public float getExpectedFps(Context context, int width, int height, String fileName) {
        long devicePower = getDevicePower(context);
        if (devicePower == -1 || width == 0 || height == 0) {
            SrLog.warn("devicepower or w*h invalid");
            return 0.f;
        }

        for (ModelEntry model : models) {
            if (model.fileName.equals(fileName)) {
                return (float) devicePower / (width * height * model.cost);
            }
        }
        // An unknown file name ends here.
        return 0.f;
    }

}
