// Stands in for the Bluetooth LE library's failure (com.bririrex.app.fastble.exception).
package com.bririrex.app.fastble.exception;

public class BleException {
    private final String description;

    public BleException(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "BleException{" + description + "}";
    }
}
