package com.garvozo.eam.gateway.tasks.impl.installmodules;

import com.garvozo.ignition.gateway.localdb.persistence.BlobField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

/**
 * Represents a single X.509 public certificate stored in the local database.
 */
@SuppressWarnings("serial")
public class InternalCertificateRecord extends PersistentRecord {

    /**
     * Rows are stored in the CERTIFICATES table.
     */
    public static final RecordMeta<InternalCertificateRecord> META =
        new RecordMeta<>(InternalCertificateRecord.class, "CERTIFICATES");

    public static final IdentityField Id = new IdentityField(META);

    /**
     * The thumbprint/hash of the public certificate.
     */
    public static final BlobField Thumbprint = new BlobField(META, "Thumbprint");

    /**
     * The subject name of the certificate
     */
    public static final StringField SubjectName = new StringField(META, "SubjectName");


    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    /**
     * Returns the raw thumbprint bytes as stored in the Thumbprint blob column.
     */
    public byte[] getThumbprint() {
        return getBytes(Thumbprint);
    }
}
