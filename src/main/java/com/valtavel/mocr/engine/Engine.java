/*
 * Maps each EngineType to its engine's shared static Instance, so repeated calls for the same type
 * return the same object; an unmatched type throws IllegalArgumentException.
 */
package com.valtavel.mocr.engine;

import com.valtavel.mocr.BankCardOcrEngine;
import com.valtavel.mocr.EngineType;
import com.valtavel.mocr.HexOcrEngine;
import com.valtavel.mocr.IdCardOcrEngine;

public class Engine {

    public static HexOcrEngine createEngine(EngineType engineType) {
        switch (engineType) {
            case Engine_IdCard:
                return getIdCardEngine();
            case Engine_BankCard:
                return getBankCardEngine();
            default:
                throw new IllegalArgumentException("engineType:" + engineType);
        }
    }

    public static BankCardOcrEngine getBankCardEngine() {
        return BankCardEngine.Instance;
    }

    public static IdCardOcrEngine getIdCardEngine() {
        return IdCardEngine.Instance;
    }
}
