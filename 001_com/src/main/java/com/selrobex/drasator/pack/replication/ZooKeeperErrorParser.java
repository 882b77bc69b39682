/*
 * Translates between ZooKeeper failures and formatted error codes in both directions. parse turns
 * a KeeperException, or a ConnectException raised from ZooKeeper client code, into a ZkErrorCode;
 * parseCode finds a constant from its formatted string; errorFor rebuilds a Throwable from a code
 * and a message. Each formatted string is the ZK prefix, a three-character base code and the
 * severity's encoding. Because the base codes are distinct and all constants share one severity, a
 * string matches at most one constant. The parser is a stateless singleton reached through
 * INSTANCE.
 */
package com.selrobex.drasator.pack.replication;

import com.selrobex.drasator.DrasatorException;
import com.drasator.ErrorCode;
import com.drasator.ErrorParser;

import java.net.ConnectException;
import java.util.Optional;

import org.apache.zookeeper.KeeperException;

public class ZooKeeperErrorParser implements ErrorParser {
    private ZooKeeperErrorParser() {
    }

    static final ZooKeeperErrorParser INSTANCE = new ZooKeeperErrorParser();

    public static final String ZOOKEEPER_ERROR_PREFIX = "ZK";

    public enum ZkErrorCode implements ErrorCode {
        /**
         * Carries no KeeperException code, so only parse's stack-trace check produces it, and it
         * rebuilds as a ConnectException instead of through KeeperException.create.
         */
        ZOOKEEPER_CONNECTION_REFUSED(null, "0CR", Severity.CRITICAL) {
            @Override
            Throwable toThrowable(String msg) {
                return new ConnectException(msg);
            }
        },
        CONNECTION_LOSS(KeeperException.Code.CONNECTIONLOSS, "0CL", Severity.CRITICAL),
        SYSTEM_ERROR(KeeperException.Code.SYSTEMERROR, "0SE", Severity.CRITICAL),
        RUNTIME_INCONSISTENCY(KeeperException.Code.RUNTIMEINCONSISTENCY, "0RI", Severity.CRITICAL),
        DATA_INCONSISTENCY(KeeperException.Code.DATAINCONSISTENCY, "0DI", Severity.CRITICAL),
        MARSHALLING_ERROR(KeeperException.Code.MARSHALLINGERROR, "0ME", Severity.CRITICAL),
        UNIMPLEMENTED(KeeperException.Code.UNIMPLEMENTED, "00U", Severity.CRITICAL),
        OPERATION_TIMEOUT(KeeperException.Code.OPERATIONTIMEOUT, "0OT", Severity.CRITICAL),
        BAD_ARGUMENTS(KeeperException.Code.BADARGUMENTS, "0IA", Severity.CRITICAL),
        API_ERROR(KeeperException.Code.APIERROR, "0AE", Severity.CRITICAL),
        NO_NODE(KeeperException.Code.NONODE, "0NN", Severity.CRITICAL),
        NO_AUTH(KeeperException.Code.NOAUTH, "0NA", Severity.CRITICAL),
        BAD_VERSION(KeeperException.Code.BADVERSION, "0BV", Severity.CRITICAL),
        NO_CHILDREN_FOR_EPHEMERAL(KeeperException.Code.NOCHILDRENFOREPHEMERALS, "0CE", Severity.CRITICAL),
        NODE_EXISTS(KeeperException.Code.NODEEXISTS, "0NE", Severity.CRITICAL),
        NOT_EMPTY(KeeperException.Code.NOTEMPTY, "NEY", Severity.CRITICAL),
        SESSION_EXPIRED(KeeperException.Code.SESSIONEXPIRED, "EXS", Severity.CRITICAL),
        INVALID_CALLBACK(KeeperException.Code.INVALIDCALLBACK, "ICB", Severity.CRITICAL),
        INVALIDACL(KeeperException.Code.INVALIDACL, "IAL", Severity.CRITICAL),
        AUTH_FAILED(KeeperException.Code.AUTHFAILED, "0AF", Severity.CRITICAL),
        /**
         * forZkCode never returns this constant, since it maps SESSIONMOVED to SESSION_EXPIRED,
         * but parseCode and errorFor still find it by its formatted string.
         */
        SESSION_MOVED(KeeperException.Code.SESSIONMOVED, "0SM", Severity.CRITICAL),
        NOT_READONLY(KeeperException.Code.NOTREADONLY, "NRO", Severity.CRITICAL),
        /**
         * Fallback for codes with no mapping. It is rebuilt as DrasatorException because it has no
         * KeeperException code to pass on.
         */
        ZOOKEEPER_UNKNOWN_EXCEPTION(null, "001", Severity.CRITICAL) {
            @Override
            Throwable toThrowable(String msg) {
                return new DrasatorException(msg);
            }
        };

        private final String formattedCode;

        private final Severity severity;

        private final KeeperException.Code code;

        ZkErrorCode(KeeperException.Code zkCode, String baseCode, Severity theSeverity) {
            // For example, CONNECTION_LOSS becomes ZK + 0CL + the CRITICAL encoding, and errorFor
            // and parseCode compare against this whole string.
            this.formattedCode = ZOOKEEPER_ERROR_PREFIX + baseCode + theSeverity.getEncodedString();
            this.severity = theSeverity;
            this.code = zkCode;
        }

        @Override
        public String getFormattedString() {
            return formattedCode;
        }

        @Override
        public Severity getSeverity() {
            return severity;
        }

        @Override
        public String getCategory() {
            return ZOOKEEPER_ERROR_PREFIX;
        }

        /**
         * Default rebuild for constants that carry a ZooKeeper code, so a parsed NONODE error
         * comes back as the matching KeeperException subclass with the new message.
         */
        Throwable toThrowable(String msg) {
            return KeeperException.create(code, msg);
        }

        static ZkErrorCode forZkCode(KeeperException.Code zkCode) {
            // OK, and any code not listed here, falls through to ZOOKEEPER_UNKNOWN_EXCEPTION; a
            // null code makes the switch throw NullPointerException.
            switch (zkCode) {

                case OK:
                    break;
                case SYSTEMERROR:
                    return SYSTEM_ERROR;
                case RUNTIMEINCONSISTENCY:
                    return RUNTIME_INCONSISTENCY;
                case DATAINCONSISTENCY:
                    return DATA_INCONSISTENCY;
                case CONNECTIONLOSS:
                    return CONNECTION_LOSS;
                case MARSHALLINGERROR:
                    return MARSHALLING_ERROR;
                case UNIMPLEMENTED:
                    return UNIMPLEMENTED;
                case OPERATIONTIMEOUT:
                    return OPERATION_TIMEOUT;
                case BADARGUMENTS:
                    return BAD_ARGUMENTS;
                case APIERROR:
                    return API_ERROR;
                case NONODE:
                    return NO_NODE;
                case NOAUTH:
                    return NO_AUTH;
                case BADVERSION:
                    return BAD_VERSION;
                case NOCHILDRENFOREPHEMERALS:
                    return NO_CHILDREN_FOR_EPHEMERAL;
                case NODEEXISTS:
                    return NODE_EXISTS;
                case NOTEMPTY:
                    return NOT_EMPTY;
                case SESSIONEXPIRED:
                    return SESSION_EXPIRED;
                case INVALIDCALLBACK:
                    return INVALID_CALLBACK;
                case INVALIDACL:
                    return INVALIDACL;
                case AUTHFAILED:
                    return AUTH_FAILED;
                case SESSIONMOVED:
                    //TODO what is the most appropriate?
                    return SESSION_EXPIRED;
                case NOTREADONLY:
                    return NOT_READONLY;
            }
            return ZOOKEEPER_UNKNOWN_EXCEPTION;
        }
    }

    @Override
    public Optional<ErrorCode> parse(Throwable t) {
        ErrorCode ec = null;
        // A ConnectException counts only if one of its stack frames belongs to a class under
        // org.apache.zookeeper. Otherwise, as with any other throwable that is not a
        // KeeperException, the result is empty.
        if (t instanceof ConnectException) {
            //bit of a hack.  do we really need to call getStackTrace?
            for (StackTraceElement se : t.getStackTrace()) {
                if (se.getClassName().contains("org.apache.zookeeper")) {
                    ec = ZkErrorCode.ZOOKEEPER_CONNECTION_REFUSED;
                    break;
                }
            }
        } else if (t instanceof KeeperException) {
            // A KeeperException always yields a code, because forZkCode never returns null.
            final KeeperException.Code zkCode = ((KeeperException) t).code();
            ec = ZkErrorCode.forZkCode(zkCode);
        }
        return Optional.ofNullable(ec);
    }

    @Override
    public Optional<Throwable> errorFor(ErrorCode ec, String errorMsg) {
        Throwable t = null;
        // The prefix test rejects other categories' codes before the scan. Matching is on the
        // formatted string, so any ErrorCode with an equal string is rebuilt, not only a
        // ZkErrorCode.
        if (ec != null && ec.getFormattedString().startsWith(ZOOKEEPER_ERROR_PREFIX)) {
            final String errorString = ec.getFormattedString();
            for (ZkErrorCode zec : ZkErrorCode.values()) {
                if (zec.getFormattedString().equals(errorString)) {
                    t = zec.toThrowable(errorMsg);
                    break;
                }
            }
        }
        return Optional.ofNullable(t);
    }

    @Override
    public Optional<ErrorCode> parseCode(String errorCode) {
        ErrorCode ec = null;
        // A null or non-ZK string gives an empty result. Otherwise the full formatted string must
        // match exactly, so a base code alone such as 0NN is not found.
        if (errorCode != null && errorCode.startsWith(ZOOKEEPER_ERROR_PREFIX)) {
            for (ZkErrorCode sec : ZkErrorCode.values()) {
                if (sec.getFormattedString().equals(errorCode)) {
                    ec = sec;
                    break;
                }
            }
        }
        return Optional.ofNullable(ec);
    }
}
