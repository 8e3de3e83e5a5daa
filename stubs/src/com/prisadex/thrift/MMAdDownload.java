/*
 * Stand-in for the ad SDK's thrift struct of one ad download (ad service, not rebuilt): only the
 * field the stand-ins read, field 1 "url" (string).
 */
package com.prisadex.thrift;

import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * Decodes and encodes one thrift struct with a single field, 1, a string url. read keeps that
 * field only when it arrives as a string and skips every other field. write leaves the field out
 * while url is null.
 */
public class MMAdDownload implements TBase<MMAdDownload, MMAdDownload._Fields> {
    public enum _Fields implements TFieldIdEnum {
        URL;

        public short getThriftFieldId() {
            return 1;
        }

        public String getFieldName() {
            return "url";
        }
    }

    private static final TStruct STRUCT = new TStruct("MMAdDownload");
    private static final TField URL_FIELD = new TField("url", TType.STRING, (short) 1);

    private String url;

    public String getUrl() {
        return url;
    }

    public void read(TProtocol in) throws TException {
        in.readStructBegin();
        for (TField field = in.readFieldBegin(); field.type != TType.STOP; field = in.readFieldBegin()) {
            if (field.id == 1 && field.type == TType.STRING) {
                url = in.readString();
            } else {
                TProtocolUtil.skip(in, field.type);
            }
            in.readFieldEnd();
        }
        in.readStructEnd();
    }

    public void write(TProtocol out) throws TException {
        out.writeStructBegin(STRUCT);
        if (url != null) {
            out.writeFieldBegin(URL_FIELD);
            out.writeString(url);
            out.writeFieldEnd();
        }
        out.writeFieldStop();
        out.writeStructEnd();
    }

    public _Fields fieldForId(int id) {
        return id == 1 ? _Fields.URL : null;
    }

    public boolean isSet(_Fields field) {
        return url != null;
    }

    public Object getFieldValue(_Fields field) {
        return url;
    }

    public void setFieldValue(_Fields field, Object value) {
        url = (String) value;
    }

    public MMAdDownload deepCopy() {
        MMAdDownload copy = new MMAdDownload();
        copy.url = url;
        return copy;
    }

    public void clear() {
        url = null;
    }

    public int compareTo(MMAdDownload other) {
        return String.valueOf(url).compareTo(String.valueOf(other.url));
    }
}
