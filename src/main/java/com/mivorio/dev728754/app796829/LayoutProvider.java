/*
 * Declares one method that returns an int layout resource id.
 */
package com.mivorio.dev728754.app796829;

public interface LayoutProvider {
    int getLayoutId();
}
