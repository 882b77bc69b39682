/*
 * Describes the supported database platforms as RDF statements for the service description. For
 * each platform one blank node is linked to the service and given its name and label, and four
 * more properties are emitted only when the platform has a value for them. Statements go to the
 * caller's handler one at a time, so nothing is collected here.
 */
package com.selrobex.drasator.virtual;

import com.selrobex.drasator.protocols.http.server.ServiceDescription;
import com.selrobex.drasator.virtual.vega.dialect.DatabasePlatform;
import com.drasator.stark.BNode;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;

import java.util.function.Consumer;

public class VgPlatformsServiceDescription extends ServiceDescription {
    // Definitions of the extension vocabulary used in the
    // service descriptions is given here.
    private static final String SD = "http://www.w3.org/ns/sparql-service-description#";

    /**
     * All seven properties share the service description namespace held in SD; their local names
     * are extension terms, not part of that vocabulary.
     */
    public static final IRI SUPPORTS_VG_PLATFORM = Values.iri(SD, "supportsVgPlatform");

    public static final IRI VG_PLATFORM_NAME = Values.iri(SD, "vgPlatformName");

    public static final IRI VG_PLATFORM_LABEL = Values.iri(SD, "vgPlatformLabel");

    public static final IRI VG_DEFAULT_DRIVER_CLASS_NAME = Values.iri(SD, "vgDefaultDriverClassName");

    public static final IRI VG_JDBC_URL_EXAMPLE = Values.iri(SD, "vgJdbcUrlExample");

    public static final IRI VG_VENDOR_CLIENT_DOWNLOAD_URL = Values.iri(SD, "vgVendorClientDownloadUrl");

    public static final IRI VG_VENDOR_CLIENT_DOCUMENTATION_URL = Values.iri(SD, "vgVendorClientDocumentationUrl");

    @Override
    public void generateDescription(Resource service, Consumer<Statement> handler) {

        DatabasePlatform.getSupportedPlatforms().forEach(db -> {
            // A fresh blank node per platform keeps the properties of different platforms from
            // being merged onto one subject.
            BNode platform = Values.bnode();

            handler.accept(Values.statement(service, SUPPORTS_VG_PLATFORM, platform));
            // The enum constant name is always emitted alongside the label, so every platform node
            // has both.
            handler.accept(Values.statement(platform, VG_PLATFORM_NAME, Values.literal(db.name())));
            handler.accept(Values.statement(platform, VG_PLATFORM_LABEL, Values.literal(db.mLabel)));
            // A null field is skipped rather than emitted as an empty literal.
            if(db.mDefaultDriverClassName != null) {
                handler.accept(Values.statement(platform, VG_DEFAULT_DRIVER_CLASS_NAME, Values.literal(db.mDefaultDriverClassName)));
            }
            if(db.mJdbcUrlExample != null) {
                handler.accept(Values.statement(platform, VG_JDBC_URL_EXAMPLE, Values.literal(db.mJdbcUrlExample)));
            }
            if(db.mVendorClientDownloadUrl != null) {
                handler.accept(Values.statement(platform, VG_VENDOR_CLIENT_DOWNLOAD_URL, Values.literal(db.mVendorClientDownloadUrl)));
            }
            if(db.mVendorClientDocumentationUrl != null) {
                handler.accept(Values.statement(platform, VG_VENDOR_CLIENT_DOCUMENTATION_URL, Values.literal(db.mVendorClientDocumentationUrl)));
            }

        });
    }
}
