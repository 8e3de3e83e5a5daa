/*
 * Stand-in for the ad SDK's thrift struct of an ad server answer (ad service, not rebuilt): only
 * the field the stand-ins read, field 1 "adDownloads" (list of MMAdDownload).
 */
package com.prisadex.thrift;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * Decodes and encodes one thrift struct with a single field, 1, a list of MMAdDownload structs.
 * read builds a new list by decoding each element in turn and skips every other field. write
 * leaves the field out while the list is null, and the size and iterator getters treat null as
 * empty. compareTo orders by list size alone, and deepCopy copies each element.
 */
public class MMSlotZeroResponse implements TBase<MMSlotZeroResponse, MMSlotZeroResponse._Fields> {
    public enum _Fields implements TFieldIdEnum {
        AD_DOWNLOADS;

        public short getThriftFieldId() {
            return 1;
        }

        public String getFieldName() {
            return "adDownloads";
        }
    }

    private static final TStruct STRUCT = new TStruct("MMSlotZeroResponse");
    private static final TField AD_DOWNLOADS_FIELD = new TField("adDownloads", TType.LIST, (short) 1);

    private List<MMAdDownload> adDownloads;

    public int getAdDownloadsSize() {
        return adDownloads == null ? 0 : adDownloads.size();
    }

    public Iterator<MMAdDownload> getAdDownloadsIterator() {
        return adDownloads == null ? new ArrayList<MMAdDownload>().iterator() : adDownloads.iterator();
    }

    public void read(TProtocol in) throws TException {
        in.readStructBegin();
        for (TField field = in.readFieldBegin(); field.type != TType.STOP; field = in.readFieldBegin()) {
            if (field.id == 1 && field.type == TType.LIST) {
                TList list = in.readListBegin();
                adDownloads = new ArrayList<MMAdDownload>(list.size);
                for (int i = 0; i < list.size; i++) {
                    MMAdDownload download = new MMAdDownload();
                    download.read(in);
                    adDownloads.add(download);
                }
                in.readListEnd();
            } else {
                TProtocolUtil.skip(in, field.type);
            }
            in.readFieldEnd();
        }
        in.readStructEnd();
    }

    public void write(TProtocol out) throws TException {
        out.writeStructBegin(STRUCT);
        if (adDownloads != null) {
            out.writeFieldBegin(AD_DOWNLOADS_FIELD);
            out.writeListBegin(new TList(TType.STRUCT, adDownloads.size()));
            for (MMAdDownload download : adDownloads) {
                download.write(out);
            }
            out.writeListEnd();
            out.writeFieldEnd();
        }
        out.writeFieldStop();
        out.writeStructEnd();
    }

    public _Fields fieldForId(int id) {
        return id == 1 ? _Fields.AD_DOWNLOADS : null;
    }

    public boolean isSet(_Fields field) {
        return adDownloads != null;
    }

    public Object getFieldValue(_Fields field) {
        return adDownloads;
    }

    @SuppressWarnings("unchecked")
    public void setFieldValue(_Fields field, Object value) {
        adDownloads = (List<MMAdDownload>) value;
    }

    public MMSlotZeroResponse deepCopy() {
        MMSlotZeroResponse copy = new MMSlotZeroResponse();
        if (adDownloads != null) {
            copy.adDownloads = new ArrayList<MMAdDownload>();
            for (MMAdDownload download : adDownloads) {
                copy.adDownloads.add(download.deepCopy());
            }
        }
        return copy;
    }

    public void clear() {
        adDownloads = null;
    }

    public int compareTo(MMSlotZeroResponse other) {
        return getAdDownloadsSize() - other.getAdDownloadsSize();
    }
}
