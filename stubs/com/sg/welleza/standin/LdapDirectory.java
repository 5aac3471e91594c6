/*
 * Stand-in for the CA's LDAP directory, on 127.0.0.1: enough LDAPv3 for reading entries (bind,
 * base-object search answering the asked attributes of an entry, unbind). Its caller publishes
 * the entries (put), kept by DN compared without case and spaces.
 */
package com.sg.welleza.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERApplicationSpecific;
import org.bouncycastle.asn1.DEREnumerated;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTags;

import standin.LocalTcpServer;

public class LdapDirectory {
    private final Map entries = new HashMap();
    private final LocalTcpServer tcp;

    /** Starts the directory on a free port of 127.0.0.1. */
    public LdapDirectory() throws Exception {
        tcp = new LocalTcpServer(c -> serve(c.getInputStream(), c.getOutputStream()));
    }

    public int getPort() {
        return tcp.port();
    }

    public void close() throws IOException {
        tcp.stop();
    }

    private static String key(String dn) {
        return dn.replace(" ", "").toLowerCase();
    }

    /** Sets the values of an attribute (such as "cACertificate;binary") of the entry dn. */
    public synchronized void put(String dn, String attribute, byte[] value) {
        Map attrs = (Map) entries.get(key(dn));
        if (attrs == null)
            entries.put(key(dn), attrs = new HashMap());
        List values = new ArrayList();
        values.add(value);
        attrs.put(attribute.toLowerCase(), values);
    }

    private static DERApplicationSpecific result(int tag, int code) {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new DEREnumerated(code));
        v.add(new DEROctetString(new byte[0]));
        v.add(new DEROctetString(new byte[0]));
        return new DERApplicationSpecific(tag, v);
    }

    private static void send(OutputStream out, DERInteger id, DERApplicationSpecific op) throws Exception {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(id);
        v.add(op);
        out.write(new DERSequence(v).getDEREncoded());
        out.flush();
    }

    private void serve(InputStream in, OutputStream out) throws Exception {
        ASN1InputStream ain = new ASN1InputStream(in);
        DERObject o;
        while ((o = ain.readObject()) != null) {
            ASN1Sequence msg = ASN1Sequence.getInstance(o);
            DERInteger id = DERInteger.getInstance(msg.getObjectAt(0));
            DERApplicationSpecific op = (DERApplicationSpecific) msg.getObjectAt(1);
            if (op.getApplicationTag() == 0) { // bind
                // Every bind is answered with success, whatever name and password it carries,
                // where a real directory refuses wrong credentials.
                send(out, id, result(1, 0));
            } else if (op.getApplicationTag() == 3) { // search
                // Scope, filter, size limit and the other search fields are ignored: the base
                // entry named in the request is always the one answered, as in a base-object
                // search.
                ASN1Sequence req = ASN1Sequence.getInstance(op.getObject(DERTags.SEQUENCE));
                String dn = new String(ASN1OctetString.getInstance(req.getObjectAt(0)).getOctets(), "UTF-8");
                ASN1Sequence wanted = ASN1Sequence.getInstance(req.getObjectAt(7));
                Map attrs;
                synchronized (this) {
                    attrs = (Map) entries.get(key(dn));
                }
                if (attrs == null) {
                    send(out, id, result(5, 32)); // noSuchObject
                    continue;
                }
                ASN1EncodableVector list = new ASN1EncodableVector();
                // An empty attribute list yields an entry with no attributes here, whereas LDAP
                // then returns all user attributes of the entry.
                for (int i = 0; i < wanted.size(); i++) {
                    String name = new String(ASN1OctetString.getInstance(wanted.getObjectAt(i)).getOctets(), "UTF-8");
                    List values = (List) attrs.get(name.toLowerCase());
                    if (values == null)
                        continue;
                    ASN1EncodableVector vals = new ASN1EncodableVector();
                    for (int j = 0; j < values.size(); j++)
                        vals.add(new DEROctetString((byte[]) values.get(j)));
                    ASN1EncodableVector attr = new ASN1EncodableVector();
                    attr.add(new DEROctetString(name.getBytes("UTF-8")));
                    attr.add(new DERSet(vals));
                    list.add(new DERSequence(attr));
                }
                ASN1EncodableVector entry = new ASN1EncodableVector();
                entry.add(new DEROctetString(dn.getBytes("UTF-8")));
                entry.add(new DERSequence(list));
                send(out, id, new DERApplicationSpecific(4, entry));
                send(out, id, result(5, 0));
            } else { // unbind
                return;
            }
        }
    }
}
