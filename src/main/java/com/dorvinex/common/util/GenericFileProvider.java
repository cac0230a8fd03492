package com.dorvinex.common.util;

import android.support.v4.content.FileProvider;

/**
 * Provider used to share files through content URIs.
 */
public class GenericFileProvider extends FileProvider {
}
