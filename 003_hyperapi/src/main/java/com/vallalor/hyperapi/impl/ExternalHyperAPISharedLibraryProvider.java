package com.vallalor.hyperapi.impl;

/**
 * This shared library provider supplies the base name of the actual HyperAPI shared library.
 */
public class ExternalHyperAPISharedLibraryProvider implements SharedLibraryProvider {

    @Override
    public String getSharedLibraryBaseName() {
        // Bare base name, without a platform prefix or file extension.
        return "tableauhyperapi";
    }
}
