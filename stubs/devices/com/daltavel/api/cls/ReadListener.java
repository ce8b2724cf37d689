// Stand-in for the UHF SDK's com.daltavel.api.cls.ReadListener: receives tag reports.
package com.daltavel.api.cls;

public interface ReadListener {
    void tagRead(Reader r, Reader.TAGINFO[] t);
}
