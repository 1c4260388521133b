package com.calvoto.videotomp3.debug;

import timber.log.Timber;

/**
 * An instance is planted at app start in MyApp.onCreate. The class adds no members of its own.
 */
public class DefaultLogTree extends Timber.DebugTree {
}
