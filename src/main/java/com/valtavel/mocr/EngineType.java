/*
 * Names the two OCR engines; each constant's ordinal indexes HexMOcr's engine slots.
 */
package com.valtavel.mocr;

public enum EngineType {
    Engine_IdCard,
    Engine_BankCard
}
