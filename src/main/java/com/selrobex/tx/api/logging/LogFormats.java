/*
 * Static helpers that move a LogHeader to and from raw data streams. writeHeader writes the
 * header's serialized bytes. readHeader wraps the DataInput as an ObjectInputStream that renames
 * matching class names, and it limits which classes may be deserialized through checkHeaderClass.
 * It also turns class-lookup and cast failures into IOException, so callers only have to handle
 * IOException for a bad header.
 */
package com.selrobex.tx.api.logging;

import com.selrobex.common.base.Functions2;
import com.selrobex.common.base.Predicates2;
import com.selrobex.common.io.ByteStreams2;
import com.selrobex.common.io.DataInputToInputStreamAdapter;
import com.selrobex.tx.api.util.ObjectInputStreams;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;

public final class LogFormats {

    /**
     * Not instantiable; the AssertionError also stops construction through reflection.
     */
    private LogFormats() {
        throw new AssertionError();
    }

    /**
     * Read a header from the input
     * @param theInput
     * @param <T>
     * @return
     */
    public static <T extends LogFormat> LogHeader<T> readHeader(final DataInput theInput) throws IOException {
        // the header could be malformed, corrupted, etc.
        // classes from the old com.clarkparsia packages are mapped onto com.selrobex

        ObjectInputStream ois = ObjectInputStreams.transform(DataInputToInputStreamAdapter.create(theInput),
                                                                                                  Predicates2.Strings.startsWith("com.clarkparsia"),
                                                                                                  Functions2.Strings.replace("clarkparsia", "selrobex"));
        // The filter must be set before readObject, because ObjectInputStream refuses to change it
        // once reading has begun.
        ois.setObjectInputFilter(LogFormats::checkHeaderClass);
        try {
            return (LogHeader<T>) ois.readObject();
        }
        catch (ClassNotFoundException e) {
            throw new IOException("Malformed Log header", e);
        }
        catch (ClassCastException e) {
            throw new IOException("Malformed Log header", e);
        }
    }

    private static ObjectInputFilter.Status checkHeaderClass(final ObjectInputFilter.FilterInfo theInfo) {
        final Class<?> aClass = theInfo.serialClass();
        // Filter calls that carry no class, such as depth or reference-count checks, are neither
        // allowed nor rejected here.
        if (aClass == null) {
            return ObjectInputFilter.Status.UNDECIDED;
        }
        // Admits LogHeader and its nested classes, which covers the serialization proxy that
        // actually appears in the stream.
        if (aClass == LogHeader.class || LogHeader.class.equals(aClass.getEnclosingClass())) {
            return ObjectInputFilter.Status.ALLOWED;
        }
        // Admits Enum and enum types implementing LogFormat, the kind of format LogHeader.create
        // accepts. Any other class is rejected, and readObject reports that as
        // InvalidClassException, itself an IOException.
        if (aClass == Enum.class || (Enum.class.isAssignableFrom(aClass) && LogFormat.class.isAssignableFrom(aClass))) {
            return ObjectInputFilter.Status.ALLOWED;
        }
        return ObjectInputFilter.Status.REJECTED;
    }

    /**
     * Write the header to the DataOutput
     * @param theHeader
     * @param theOutput
     * @param <T>
     */
    public static <T extends Enum & LogFormat> void writeHeader(final LogHeader<T> theHeader, final DataOutput theOutput) throws IOException {
        // readHeader parses these bytes with an ObjectInputStream, so both sides must agree on the
        // encoding.
        theOutput.write(ByteStreams2.toByteArray(theHeader));
    }
}
