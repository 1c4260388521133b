package com.calvoto.videotomp3.debug;

/**
 * An instance is passed at app start in MyApp.onCreate. The class adds no members of its own.
 */
public class DefaultLoaderConfig extends Com8.Com8.Com8_2.Com8_3 {
}
