package com.calvoto.videotomp3.glide;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.module.AppGlideModule;

import android.content.Context;

import com.calvoto.videotomp3.MyApp;
import com.bumptech.glide.Registry;
import com.bumptech.glide.Glide;

import com.calvoto.videotomp3.debug.DebugLog;

import java.io.InputStream;
import java.lang.ref.WeakReference;

import streamloader.StringStreamLoader;

@GlideModule
public class MyAppGlideModule extends AppGlideModule {

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        DebugLog.log("MyAppGlideModule","registerComponents:1");
        super.registerComponents(context, glide, registry);
        registry.append(String.class, InputStream.class, new ContextStreamFactory(context.getApplicationContext()));
    }

    /**
     * Creates StringStreamLoader instances for String models producing InputStream. It holds only
     * the application context, and only weakly.
     */
    private static class ContextStreamFactory implements ModelLoaderFactory {

        private final WeakReference contextRef;

        public ContextStreamFactory(Context context) {
            contextRef = new WeakReference(context.getApplicationContext());
        }

        @Override
        public ModelLoader build(MultiModelLoaderFactory multiFactory) {
            // The weak reference may be cleared; the loader then gets MyApp.getInstance() as its
            // context instead.
            return new StringStreamLoader(contextRef.get() == null ?
                    MyApp.getInstance() :
                    (Context) contextRef.get());
        }

        @Override
        public void teardown() {
        }
    }
}
