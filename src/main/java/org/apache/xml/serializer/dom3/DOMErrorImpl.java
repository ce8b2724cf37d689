package org.apache.xml.serializer.dom3;

import org.w3c.dom.DOMError;
import org.w3c.dom.DOMLocator;

/**
 * Holds one DOMError report; every field is set only by a constructor and nothing here changes it
 * afterwards.
 */
final class DOMErrorImpl
    implements DOMError
{

    /**
     * An integer containing the severity of the error, either
     * <code>SEVERITY_WARNING</code>, <code>SEVERITY_ERROR</code> or
     * <code>SEVERITY_FATAL_ERROR</code>.
     */
    private short severity = DOMError.SEVERITY_WARNING;

    /**
     * An implementation specific string describing the error that
     * occurred.
     */
    private String message = null;

    /**
     * A platform related exception object, if available, <code>null</code>
     * otherwise.
     */
    private Exception relatedException = null;

    /**
     * The location in a document of the error
     */
    private DOMLocatorImpl location = new DOMLocatorImpl();

    /**
     * The type of error
     */
    private String type;

    /**
     * A location may also contain a byte offset from
     * the start of the data and/or a Node or other data
     * model in the input.  Applications must specify
     * one location context, and that error offsets
     * are relative to that context.
     */
    private Object relatedData;

    /**
     * Normal construction only allows a severity, message and type.
     * @param severity
     * @param message
     * @param type
     */
    DOMErrorImpl(short severity, String message, String type) {
        // The two shorter constructors leave relatedException and relatedData null and keep the
        // default new DOMLocatorImpl(), so getLocation never returns null for errors built with them.
        this.severity = severity;
        this.message = message;
        this.type = type;
    }

    /**
     * Add the setting of the relatedException parameter
     * @param severity
     * @param message
     * @param type
     * @param relatedException
     */
    DOMErrorImpl(short severity, String message, String type, Exception relatedException) {
        this.severity = severity;
        this.message = message;
        this.type = type;
        this.relatedException = relatedException;
    }

    /**
     * Add the setting of the relatedException, the related data and the location
     * parameter
     * @param severity
     * @param message
     * @param type
     * @param relatedException
     * @param relatedData
     * @param location
     */
    DOMErrorImpl(short severity, String message, String type, Exception relatedException, Object relatedData, DOMLocatorImpl location) {
        this.severity = severity;
        this.message = message;
        this.type = type;
        this.relatedException = relatedException;
        this.relatedData = relatedData;
        // The location is stored as given, so passing null here makes getLocation return null.
        this.location = location;
    }

    /**
     * The location of the error.
     * @return The location of the error.
     */
    public DOMLocator getLocation(){
        return location;
    }

    /**
     * An implementation specific string describing the error that occurred.
     * @return An implementation specific string describing the error that occurred.
     */
    public String getMessage(){
        return message;
    }

    /**
     * DOMError related data.
     * @return DOMError related data.
     */
    public Object getRelatedData(){
        return relatedData;
    }

    /**
     * The related platform dependent exception if any.
     * @return The related platform dependent exception if any.
     */
    public Object getRelatedException() {
        // DOMError declares this as Object, but only an Exception or null is ever stored.
        return relatedException;
    }

    /**
     * The severity of the error, either &lt;code&gt;SEVERITY_WARNING&lt;/code&gt;, &lt;code&gt;SEVERITY_ERROR&lt;/code&gt;
     *   @return wither &lt;code&gt;SEVERITY_WARNING&lt;/code&gt;, &lt;code&gt;SEVERITY_ERROR&lt;/code&gt;, &lt;code&gt;SEVERITY_FATAL_ERROR&lt;/code&gt; or &lt;code&gt;none&lt;/code&gt;
     */
    public short getSeverity() {
        // Returns the severity exactly as passed in; no constructor checks its range.
        return severity;
    }

    /**
     * The error type
     * @return The type of error
     */
    public String getType() {
        return type;
    }
}
