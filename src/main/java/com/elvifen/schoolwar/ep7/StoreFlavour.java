package com.elvifen.schoolwar.ep7;

/**
 * Distribution flavour of this build.
 */
public final class StoreFlavour {
    /**
     * A compile-time constant, so branches that test it can be compiled out.
     */
    public static final boolean PLAY = false;

    private StoreFlavour() {
    }
}
