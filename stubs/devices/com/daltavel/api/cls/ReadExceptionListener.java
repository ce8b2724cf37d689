// Stand-in for the UHF SDK's com.daltavel.api.cls.ReadExceptionListener: receives inventory errors.
package com.daltavel.api.cls;

public interface ReadExceptionListener {
    void tagReadException(Reader r, Reader.READER_ERR er);
}
