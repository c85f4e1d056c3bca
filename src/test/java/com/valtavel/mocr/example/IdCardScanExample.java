package com.valtavel.mocr.example;

import android.app.Activity;
import android.os.Bundle;

import com.valtavel.mocr.EngineType;
import com.valtavel.mocr.HexMOcr;
import com.valtavel.mocr.ui.idcard.IdCardCaptureView;
import com.valtavel.mocr.ui.idcard.IdCardFoundEvent;
import com.valtavel.mocr.ui.idcard.IdCardFoundListener;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's example: an app's Activity that loads the ID card engine, shows an
 * IdCardCaptureView and prints the fields of each card found. Robolectric hosts it here:
 * {@code mvn -q test -Dtest=IdCardScanExample} starts the Activity and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class IdCardScanExample {

    public static class ScanActivity extends Activity implements IdCardFoundListener {
        private HexMOcr ocr;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            ocr = new HexMOcr(this);
            int ret = ocr.loadEngine(EngineType.Engine_IdCard);
            System.out.println("loadEngine(Engine_IdCard): " + ret);
            if (ret != 0) {
                System.out.println("The ID card engine is not loaded: the app has no valid licence (mocr.lic).");
                return;
            }
            IdCardCaptureView view = new IdCardCaptureView(this);
            view.addIdCardFoundEventListener(this);
            setContentView(view);
        }

        @Override
        public void onIdCardFound(IdCardFoundEvent evt) {
            System.out.println("Found: " + evt.getOcrResult().getFormType());
            for (Map.Entry<String, String> field : evt.getOcrResult().getCardInfo().entrySet())
                System.out.println(field.getKey() + ": " + field.getValue());
        }

        @Override
        protected void onDestroy() {
            ocr.unloadAllEngine();
            super.onDestroy();
        }
    }

    @Test
    public void run() {
        Robolectric.buildActivity(ScanActivity.class).setup().destroy();
    }
}
