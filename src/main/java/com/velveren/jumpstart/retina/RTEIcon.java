package com.velveren.jumpstart.retina;

import java.awt.Image;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * An icon whose image is twice its size on a retina screen (see {@link RetinaSupport#isRetina()}).
 */
public class RTEIcon extends ImageIcon {

    public RTEIcon(URL url) {
        super(url);
        if (RetinaSupport.isRetina()) {
            setImage(getImage().getScaledInstance(getIconWidth() * 2, getIconHeight() * 2, Image.SCALE_SMOOTH));
        }
    }
}
