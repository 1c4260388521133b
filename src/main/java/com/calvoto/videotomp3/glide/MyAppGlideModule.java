/*
 * Registers an extra Glide loader so that String models can be loaded as InputStreams. When Glide
 * sets up its module, registerComponents appends a factory. That factory wraps Glide's
 * StringLoader around whatever Uri-to-InputStream loaders the registry holds, so each string is
 * parsed into a Uri and then opened by those loaders.
 */
package com.calvoto.videotomp3.glide;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.StringLoader;
import com.bumptech.glide.module.AppGlideModule;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.Registry;
import com.bumptech.glide.Glide;

import com.calvoto.videotomp3.debug.DebugLog;

import java.io.InputStream;

@GlideModule
public class MyAppGlideModule extends AppGlideModule {

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        DebugLog.log("MyAppGlideModule","registerComponents:1");
        super.registerComponents(context, glide, registry);
        // append adds this factory after any String loaders already registered, so those earlier
        // loaders are tried before this one.
        registry.append(String.class, InputStream.class, new StringStreamFactory());
    }

    /**
     * Creates StringLoader instances for String models producing InputStream: a file path or a
     * Uri, opened through the Uri loaders.
     */
    private static class StringStreamFactory implements ModelLoaderFactory {

        @Override
        public ModelLoader build(MultiModelLoaderFactory multiFactory) {
            // The Uri loader is taken from the multi-factory when build runs, so it combines every
            // Uri-to-InputStream loader registered at that point.
            return new StringLoader<>(multiFactory.build(Uri.class, InputStream.class));
        }

        @Override
        public void teardown() {
        }
    }
}
