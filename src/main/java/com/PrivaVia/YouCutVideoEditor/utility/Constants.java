/*
 * Shared app-wide constants: app name strings, a multi-image selection request code, and frame and
 * image size values.
 */
package com.PrivaVia.YouCutVideoEditor.utility;

public interface Constants {
    String APP_NAME = "YouCutEditor";
    String APP_NAME1 = "YouCutEditor";
    String SELECTED_IMAGES = "SELECTED_IMAGES";
    int MULTI_IMAGE_SELECT = 1001;
    int FRAME_PURIKURA_WIDTH = 500;
    int FRAME_PURIKURA_HEIGHT = 700;
    int IMAGE_SIZE = 1500;
}
