package com.valtavel.mocr;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/**
 * Pictures that carry a card's printed text the way the engine stand-ins read it: a JPEG with the
 * text in a comment segment, or an NV21 frame with the text in its luminance bytes.
 */
public class CardImages {
    public static final String FRONT = "CARD\ntype=2\n姓名=张三\n性别=男\n民族=汉\n出生=1980年1月1日\n"
            + "住址=北京市朝阳区\n公民身份号码=110105198001010016\n";
    public static final String BACK = "CARD\ntype=3\n签发机关=北京市公安局朝阳分局\n有效期限=2010.01.01-2030.01.01\n";

    public static byte[] jpeg(String cardText) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB), "jpg", out);
        byte[] image = out.toByteArray();
        if (cardText == null)
            return image;
        byte[] text = (cardText + "\0").getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream withText = new ByteArrayOutputStream();
        withText.write(image, 0, 2);
        withText.write(new byte[] { (byte) 0xFF, (byte) 0xFE, (byte) ((text.length + 2) >> 8), (byte) (text.length + 2) });
        withText.write(text);
        withText.write(image, 2, image.length - 2);
        return withText.toByteArray();
    }

    /** An NV21 frame of the given luminance, with the card text (if any) starting at pixel (x, y). */
    public static byte[] nv21(int width, int height, int luma, String cardText, int x, int y) {
        byte[] frame = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(frame, 0, width * height, (byte) luma);
        java.util.Arrays.fill(frame, width * height, frame.length, (byte) 128);
        if (cardText != null) {
            byte[] text = (cardText + "\0").getBytes(StandardCharsets.UTF_8);
            System.arraycopy(text, 0, frame, y * width + x, text.length);
        }
        return frame;
    }
}
