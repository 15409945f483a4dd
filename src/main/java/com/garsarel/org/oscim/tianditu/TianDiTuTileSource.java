/*
 * Builds a URL tile source for TianDiTu WMTS tiles. The builder collects a layer type, a key and
 * an Android context, and the constructor uses them to set up an OkHttp engine with a disk HTTP
 * cache and a local tile database. getTileUrl fills the type's URL template for each tile, and
 * getDataSource pairs the HTTP engine with a decoder that turns each response into a bitmap for
 * the tile sink.
 */
package com.garsarel.org.oscim.tianditu;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.oscim.android.cache.TileCache;
import org.oscim.backend.CanvasAdapter;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.core.Tile;
import org.oscim.tiling.ITileDataSink;
import org.oscim.tiling.ITileDataSource;
import org.oscim.tiling.source.ITileDecoder;
import org.oscim.tiling.source.OkHttpEngine;
import org.oscim.tiling.source.UrlTileDataSource;
import org.oscim.tiling.source.UrlTileSource;

/**
 * 天地图
 */
public class TianDiTuTileSource extends UrlTileSource {
  /**
   * Debugging related
   */
  // ---------------------------------------------------------------------------------
  private static String TAG = TianDiTuTileSource.class.getSimpleName();
  private Context mContext;

  private TianDiTuLayerType tianDiTuLayerType;
  private String appKey;

  // ---------------------------------------------------------------------------------
  public static class Builder<T extends Builder<T>> extends UrlTileSource.Builder<T> {
    private static String url = "http://t0.tianditu.gov.cn/img_w/wmts?SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER=img&STYLE=default&TILEMATRIXSET=w&FORMAT=tiles&TILEMATRIX={z}&TILEROW={x}&TILECOL={y}&tk=您的密钥";
    private static String tilePath = "/{Z}/{X}/{Y}.png";
    private TianDiTuLayerType layerType;
    private String appKey;
    private Context mContext;

    public Builder() {
      // The zoom range is 1 to 18, and the layer type is imagery unless layerType is called;
      // appKey and the context stay null unless set.
      super(url, tilePath, 1, 18);
      layerType = TianDiTuLayerType.TIANDITU_IMAGE_MERCATOR;
    }

    public T layerContext(Context context) {
      mContext = context;
      return self();
    }

    public T layerType(TianDiTuLayerType layerType) {
      this.layerType = layerType;
      return self();
    }

    public T appKey(String appKey) {
      this.appKey = appKey;
      return self();
    }

    @Override
    public TianDiTuTileSource build() {
      return new TianDiTuTileSource(this);
    }
  }

  public static Builder<?> builder() {
    return new Builder<>();
  }

  // ---------------------------------------------------------------------------------
  protected TianDiTuTileSource(TianDiTuTileSource.Builder<?> builder) {
    // Fields are copied before the engine and cache are built, because both helpers read mContext
    // and the layer type.
    super(builder);
    tianDiTuLayerType = builder.layerType;
    mContext = builder.mContext;
    appKey = builder.appKey;
    setHttpEngine(buildHttpFactory());
    setCache(buildTileCache());
  }

  private OkHttpEngine.OkHttpFactory buildHttpFactory() {
    OkHttpClient.Builder builder = new OkHttpClient.Builder();
    // logging
    HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
    // With level NONE this interceptor logs nothing.
    logging.setLevel(HttpLoggingInterceptor.Level.NONE);
    builder.addInterceptor(logging);
    //设置缓存文件夹
    if (mContext != null) {
      File httpCacheDirectory = new File(mContext.getCacheDir(), "http-cache");
      // 500 × 1024 × 1024 = 524,288,000 bytes, which still fits in an int.
      int cacheSize = 500 * 1024 * 1024;// 500 MiB
      Cache cache = new Cache(httpCacheDirectory, cacheSize);
      Interceptor cacheInterceptor = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
          Response response = chain.proceed(chain.request());
          CacheControl cacheControl = new CacheControl.Builder()
              .maxAge(168, TimeUnit.HOURS)
              .build();

          return response.newBuilder()
              .removeHeader("Pragma")
              .removeHeader("Cache-Control")
              .header("Cache-Control", cacheControl.toString())
              .build();
        }
      };
      //设置缓存
      builder.addNetworkInterceptor(cacheInterceptor)
          .connectTimeout(60, TimeUnit.SECONDS)
          .writeTimeout(60, TimeUnit.SECONDS)
          .readTimeout(60, TimeUnit.SECONDS)
          .cache(cache);
    }

    return new OkHttpEngine.OkHttpFactory(builder);
  }

  private TileCache buildTileCache(){
    // With no context there is no cache, and null is passed to setCache.
    if (mContext == null) {
      return null;
    }
    String dbName = TianDiTuSourceUrl.getDbNameByLayerType(tianDiTuLayerType);

    TileCache cache = new TileCache(mContext, mContext.getCacheDir().getAbsolutePath(), dbName);
    // Sets a size of 128 × 1024 = 131072.
    cache.setCacheSize(128 * (1 << 10));
    return cache;
  }

  /* @return 天地图访问地址 */
  @Override
  public String getTileUrl(Tile tile) {
    String tempUrl = TianDiTuSourceUrl.getUrlByLayerType(tianDiTuLayerType, appKey);
    // The argument order matches the template slots: tile x 3 and y 5 at zoom 4 gives
    // ...TILECOL=3&TILEROW=5&TILEMATRIX=4.
    return String.format(tempUrl, tile.tileX, tile.tileY, tile.zoomLevel);
  }

  @Override
  public ITileDataSource getDataSource() {
    // 网络访问
    ITileDecoder decoder = new TileDecoder();
    // Each call makes a new decoder and data source, and they share the engine set in the
    // constructor.
    return new UrlTileDataSource(this, decoder, getHttpEngine());
  }

  /* 将得到的图片存储 */
  public static class TileDecoder implements ITileDecoder {
    @Override
    public boolean decode(Tile tile, ITileDataSink sink, InputStream is) throws IOException {
      Bitmap bitmap = CanvasAdapter.decodeBitmap(is);
      // Returning false without setting an image tells the caller that the tile was not decoded.
      if (!bitmap.isValid()) {
        Log.e(TAG, "TianDiTuTileSource {} invalid bitmap:" + tile);
        return false;
      }
      sink.setTileImage(bitmap);
      return true;
    }
  }


}
