/*
 * Subclasses androidx FileProvider and inherits all its behavior unchanged.
 */
package velvovan.filemanagment.utils;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {}
