/*
 * Prepares an on-disk resource directory for the native enhancement engine. generateConfig empties
 * <cache>/videoenhance_resource, copies every packaged asset under videoenhance_resource except
 * configure.ini into it, and then writes a fresh configure.ini of "key : value" lines that names
 * the model. writeDefaultConfig uses a fixed model and 360x360 limits, while writeConfig asks
 * ModelManager for a model and writes the caller's size as the limits. Failures come back as an
 * empty string rather than an exception, and a non-empty result is the model name written into the
 * file. generateConfig is synchronized on the class, so two calls never clear and refill the
 * shared directory at the same time.
 */
package com.baidu.cloud.srkit;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.baidu.cloud.srkit.core.ModelManager;
import com.baidu.cloud.srkit.core.SrLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

class EngineConfigurator {
  /**
   * Returns the chosen model name, or an empty string when the asset listing, any copy or the
   * config write fails; targetWidth, targetHeight, targetFps and strategy are only used when
   * isDefault is false.
   */
  public synchronized static String generateConfig(Context context, int targetWidth, int targetHeight, float targetFps, int strategy, boolean isDefault) {
    File outputDir = context.getCacheDir();
    if (!outputDir.exists()) {
      outputDir.mkdirs();
    }
    File outputResourceDir = new File(context.getCacheDir() + "/videoenhance_resource");
    // The directory is emptied before copying so that files from an earlier run neither satisfy
    // the size check in copyAssetFile nor block the config writers, which refuse to overwrite a
    // configure.ini longer than 10 bytes.
    clearDirectory(outputResourceDir);
    if (!outputResourceDir.exists()) {
      outputResourceDir.mkdirs();
    }

    // 拷贝asset
    AssetManager assetManager = context.getResources().getAssets();
    String[] files = null;
    try {
      files = assetManager.list("videoenhance_resource");
    } catch (Exception e) {
      e.printStackTrace();
    }
    // files stays null only when list threw, since that exception is swallowed above; an empty
    // asset folder gives an empty array and goes straight on to the config write.
    if (files != null) {
      for (String assetName : files) {
        // The packaged configure.ini is never copied, because the file is generated below instead.
        if ("configure.ini".equals(assetName)) {
          continue;
        }
        Log.d("videoenhance", "Resource : " + assetName);

        if (!copyAssetFile(context, "videoenhance_resource/" + assetName)) {
          // A model file that could not be copied leaves no usable engine configuration.
          return "";
        }
      }
    } else {
      Log.e("videoenhance", "Init from assets failed, could not found file in assets");
      return "";
    }

    String modelName;
    if (isDefault) {
      modelName = writeDefaultConfig(context);
    } else {
      modelName = writeConfig(context, targetWidth, targetHeight, targetFps, strategy);
    }
    SrLog.infoWithTag("SRCore", "Engine config generate finished");
    return modelName;
  }

  /**
   * Writes the fixed configuration (one named model, 4 threads, format 4, a 360x360 maximum and
   * amount 1.5) and returns that model name, or an empty string if the file cannot be created or
   * written.
   */
  private static String writeDefaultConfig(Context context) {
    try {
      File outputDir = context.getCacheDir();
      if (!outputDir.exists()) {
        outputDir.mkdirs();
      }

      File file = new File(outputDir, "videoenhance_resource/configure.ini");
      if (!file.exists()) {
        if (!file.createNewFile()) {
          return "";
        }
      } else {
        // A configure.ini longer than 10 bytes is left untouched and reported as failure; after
        // generateConfig's clear the file is normally absent, so this only triggers when that
        // delete did not take effect.
        if (file.length() > 10) {
          return "";
        }
      }
      try (FileWriter writer = new FileWriter(file)) {
        writer.write("log_level : ERR\n");
        writer.write("console_log : true\n");

        writer.write("VideoEnhance_SuperResolution_model : " + "VideoEnhance_SuperResolution_simple_android_gpu.lite.dpmodel.encrypted" + "\n");
        writer.write("VideoEnhance_SuperResolution_powermode : mode_high\n");
        writer.write("VideoEnhance_SuperResolution_threadnums : 4\n");
        writer.write("VideoEnhance_SuperResolution_fmt : 4\n");
        writer.write("VideoEnhance_SuperResolution_maxwidth : 360\n");
        writer.write("VideoEnhance_SuperResolution_maxheight : 360\n");
        writer.write("VideoEnhance_SuperResolution_intflag : 1\n");
        writer.write("VideoEnhance_SuperResolution_saveframe : 0\n");
        writer.write("VideoEnhance_SuperResolution_amount : 1.5\n");

        writer.flush();
      }
      return "VideoEnhance_SuperResolution_simple_android_gpu.lite.dpmodel.encrypted";
    } catch (IOException e) {
      e.printStackTrace();
    }
    return "";
  }

  /**
   * Uses the same layout as writeDefaultConfig, but the model comes from ModelManager for the
   * given size, fps and strategy, and the maximum width and height are the values passed in, e.g.
   * 656 and 376 when SRKit pads a 640x360 input.
   */
  private static String writeConfig(Context context, int targetWidth, int targetHeight, float targetFps, int strategy) {
    try {
      File outputDir = context.getCacheDir();
      if (!outputDir.exists()) {
        outputDir.mkdirs();
      }
      File file = new File(outputDir, "videoenhance_resource/configure.ini");
      if (!file.exists()) {
        if (!file.createNewFile()) {
          return "";
        }
      } else {
        if (file.length() > 10) {
          return "";
        }
      }
      try (FileWriter writer = new FileWriter(file)) {
        writer.write("log_level : ERR\n");
        writer.write("console_log : true\n");

        String model = ModelManager.getInstance().selectModel(context, targetWidth, targetHeight, targetFps, strategy);
        writer.write("VideoEnhance_SuperResolution_model : " + model + "\n");
        writer.write("VideoEnhance_SuperResolution_powermode : mode_high\n");
        writer.write("VideoEnhance_SuperResolution_threadnums : 4\n");
        writer.write("VideoEnhance_SuperResolution_fmt : 4\n");
        writer.write("VideoEnhance_SuperResolution_maxwidth : " + targetWidth + "\n");
        writer.write("VideoEnhance_SuperResolution_maxheight : " + targetHeight + "\n");
        writer.write("VideoEnhance_SuperResolution_intflag : 1\n");
        writer.write("VideoEnhance_SuperResolution_saveframe : 0\n");
        writer.write("VideoEnhance_SuperResolution_amount : 1.5\n");

        writer.flush();
        return model;
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return "";
  }

  /**
   * Copies one asset to the same relative path under the cache directory, so fileName must carry
   * the videoenhance_resource/ prefix whose folder generateConfig created; returns true on success
   * or when a file larger than 10 bytes is already there.
   */
  private static boolean copyAssetFile(Context context, String fileName) {
    try {
      File outputDir = context.getCacheDir();
      if (!outputDir.exists()) {
        outputDir.mkdirs();
      }
      File file = new File(outputDir, fileName);
      if (!file.exists()) {
        if (!file.createNewFile()) {
          return false;
        }
      } else {
        // 如果已经存在文件且大小大于10认为已经拷贝完成
        if (file.length() > 10) {
          return true;
        }
      }
      try (InputStream inputStream = context.getAssets().open(fileName);
           FileOutputStream fileOutputStream = new FileOutputStream(file)) {
        // Copies in 1 KB chunks; read returns -1 at the end of the asset, and a short read writes
        // only byteCount bytes.
        byte[] buffer = new byte[1024];
        int byteCount;
        while ((byteCount = inputStream.read(buffer)) != -1) {
          fileOutputStream.write(buffer, 0, byteCount);
        }
        fileOutputStream.flush();
      }
      return true;
    } catch (IOException e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Deletes the direct entries only; File.delete does not remove a non-empty subdirectory, and
   * failed deletes are ignored. A missing path, a plain file or a null listing leaves everything
   * as it is.
   */
  private static void clearDirectory(File directory) {
    if (directory == null || !directory.exists() || !directory.isDirectory()) {
      return;
    }
    File[] files = directory.listFiles();
    if (files == null) {
      return;
    }
    for (File file : files) {
      file.delete();
    }
  }
}
