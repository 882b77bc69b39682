/*
 * Adapts Calcite's Sybase SQL dialect for the Vega virtual-graph layer. It covers how identifiers
 * are quoted and parsed, how casts, date-time literals and the YEAR function are written out, and
 * that LIMIT/OFFSET is not supported. Identifiers use brackets in both directions: the constructor
 * gives generated SQL a bracket quote string, and getParserConfig sets bracket quoting for
 * parsing. getDefaultSchema asks the live connection for the current user name. ignoreTable hides
 * a fixed, case-insensitive list of Sybase catalog, monitoring and workload table names and hands
 * every other name to the VegaSqlDialect default.
 */
package com.selrobex.drasator.virtual.vega.dialect;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.calcite.avatica.util.Casing;
import org.apache.calcite.avatica.util.Quoting;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlAbstractDateTimeLiteral;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.dialect.SybaseSqlDialect;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParser;

/**
 * Vega dialect for Sybase, built on the Calcite Sybase dialect
 */
public class VegaSybaseDialect extends SybaseSqlDialect
                               implements VegaSqlDialect {

    /**
     * The context is replaced with one whose identifier quote string is an opening bracket, so
     * generated SQL quotes identifiers the same way the parser configured in getParserConfig reads
     * them.
     */
    public VegaSybaseDialect(final SqlDialect.Context theContext) {
        // Sybase uses brackets to quote identifiers
        super(theContext.withIdentifierQuoteString("["));
    }

    @Override
    public DatabasePlatform getDb() {
        return DatabasePlatform.SYBASE;
    }

    /**
     * Casts take their target type spec from the shared VegaSqlDialect helper instead of Calcite's
     * Sybase implementation.
     */
    @Override
    public SqlNode getCastSpec(final RelDataType type) {
        return noCharSetCast(type);
    }

    public void unparseDateTimeLiteral(final SqlWriter theWriter,
                                       final SqlAbstractDateTimeLiteral theLiteral,
                                       final int theLeftPrec,
                                       final int theRightPrec) {
        VegaSqlDialect.unparseDateTimeLiteralAsString(theWriter, theLiteral);
    }


    @Override
    public SqlParser.ConfigBuilder getParserConfig() {
        // Returns a new builder on each call, so callers can change it freely. Parsing is
        // case-insensitive, identifiers are quoted with brackets, and both quoted and unquoted
        // names keep their casing exactly as written.
        return SqlParser.configBuilder()
                        .setCaseSensitive(false)
                        .setQuoting(Quoting.BRACKET)
                        .setQuotedCasing(Casing.UNCHANGED)
                        .setUnquotedCasing(Casing.UNCHANGED);
    }

    /**
     * Does not return a flag: any caller that asks this question fails with
     * UnsupportedOperationException, whose message tells users to put LIMIT/OFFSET outside the
     * virtual graph block. This pairs with supportsLimit returning false.
     */
    @Override
    public boolean requiresManualLimit() {
        throw new UnsupportedOperationException("LIMIT/OFFSET not supported on Sybase. LIMIT/OFFSET may be used outside of virtual graph block");
    }

    @Override
    public boolean supportsLimit() {
        return false;
    }

    @Override
    public boolean requiresOrderByAtRoot() {
        return true;
    }

    /**
     * Only YEAR is rewritten. Every other call goes through Calcite's Sybase unparsing unchanged.
     */
    @Override
    public void unparseCall(final SqlWriter theWriter,
                            final SqlCall theCall,
                            final int theLeftPrec,
                            final int theRightPrec) {
        // This is a reference comparison, so only the SqlStdOperatorTable.YEAR instance is
        // matched. A YEAR operator taken from another operator table falls through to the default
        // branch.
        if (theCall.getOperator() == SqlStdOperatorTable.YEAR) {
            unparseYear(theWriter, theCall, theLeftPrec, theRightPrec);
        } else {
            super.unparseCall(theWriter, theCall, theLeftPrec, theRightPrec);
        }
    }

    /**
     * Writes YEAR(x) as DATEPART(year, x). For example, YEAR(order_date) becomes DATEPART(year,
     * order_date), with the identifier quoted as the writer decides. The outer precedences are not
     * used because the whole call is enclosed in parentheses.
     */
    public void unparseYear(final SqlWriter theWriter,
                            final SqlCall theCall,
                            final int theLeftPrec,
                            final int theRightPrec) {
        theWriter.print("DATEPART");
        final SqlWriter.Frame frame = theWriter.startList("(", ")");
        // The date part is printed as raw text rather than through the writer's literal or keyword
        // handling, so it reaches the SQL unquoted, comma included.
        theWriter.print("year, ");
        // Only the first operand is written. It sits alone inside the parentheses, so precedences
        // of 0 are enough.
        theCall.operand(0).unparse(theWriter, 0, 0);
        theWriter.endList(frame);
    }


    /**
     * Takes the default schema to be whatever user_name() returns, read from the first column of
     * the first row. The properties argument is not consulted. Try-with-resources closes the
     * statement and result set even when the query or read throws.
     */
    @Override
    public String getDefaultSchema(final Connection theDbConnection,
                                   final Properties theProperties) throws SQLException {
        try (final Statement stmt = theDbConnection.createStatement();
             final ResultSet rs = stmt.executeQuery("select user_name()")){
            rs.next();
            return rs.getString(1);
        }
    }


    // Sybase system, monitoring and workload tables are not mapped
    @Override
    public boolean ignoreTable(final String theTableTypeName,
                               final String theTableName) {
        // The name is lowercased before the switch, so a lookup ignores case. For example,
        // "MONLOCKS" becomes "monlocks", matches a case below and returns true. The table type
        // name is only forwarded to the default branch.
        switch (theTableName.toLowerCase()) {
            // All the cases fall through to a single return true, so adding a table name here only
            // needs a new case label anywhere in this block.
            case "ch_events":
            case "dbcc_config":
            case "dbcc_counters":
            case "dbcc_exclusions":
            case "dbcc_fault_params":
            case "dbcc_faults":
            case "dbcc_operation_log":
            case "dbcc_operation_results":
            case "dbcc_types":
            case "etshostresourceutilizationview":
            case "etsservicememoryview":
            case "etsservicestatisticsview":
            case "ijdbc_function_escapes":
            case "jdbc_function_escapes":
            case "mon_authorize_non_sa":
            case "mon_rpc_attach":
            case "mon_rpc_connect":
            case "monbucketpool":
            case "moncachedobject":
            case "moncachedprocedures":
            case "moncachedstatement":
            case "moncachepool":
            case "moncipc":
            case "moncipcendpoints":
            case "moncipclinks":
            case "moncipcmesh":
            case "monclmobjectactivity":
            case "monclustercachemanager":
            case "moncmsfailover":
            case "mondatacache":
            case "mondbrecovery":
            case "mondbrecoverylrtypes":
            case "mondeadlock":
            case "mondeviceio":
            case "mondevicesegmentio":
            case "mondevicesegmentusage":
            case "mondevicespaceusage":
            case "monengine":
            case "monerrorlog":
            case "monfailoverrecovery":
            case "monhadrmembers":
            case "monhananonpushdown":
            case "monhcbgctasks":
            case "monhcbpartitionactivity":
            case "monhcbtuningactivity":
            case "monimrscache":
            case "monimrscacheactivity":
            case "monimrsgctasks":
            case "monimrslogrecovery":
            case "monimrspartitionactivity":
            case "moninmemorystorage":
            case "moniocontroller":
            case "monioqueue":
            case "monlatchfreeindex":
            case "monlicense":
            case "monlocks":
            case "monlocktimeout":
            case "monlogicalcluster":
            case "monlogicalclusteraction":
            case "monlogicalclusterinstance":
            case "monlogicalclusterroute":
            case "monmemoryusage":
            case "monnetworkio":
            case "monnvcache":
            case "monopendatabases":
            case "monopenobjectactivity":
            case "monopenpartitionactivity":
            case "monpcibridge":
            case "monpciengine":
            case "monpcislots":
            case "monpcm":
            case "monprocedurecache":
            case "monprocedurecachememoryusage":
            case "monprocedurecachemoduleusage":
            case "monprocess":
            case "monprocessactivity":
            case "monprocesslookup":
            case "monprocessmigration":
            case "monprocessnetio":
            case "monprocessobject":
            case "monprocessprocedures":
            case "monprocesssqltext":
            case "monprocessstatement":
            case "monprocesswaits":
            case "monprocessworkerthread":
            case "monrepcoordinator":
            case "monreplogactivity":
            case "monrepmemorystatistics":
            case "monrepscanners":
            case "monrepscannerstotaltime":
            case "monrepschemacache":
            case "monrepsenders":
            case "monrepstreamstatistics":
            case "monrepsynctaskstatistics":
            case "monreptruncationpoint":
            case "monservicetask":
            case "monspinlockactivity":
            case "monsqlrepactivity":
            case "monsqlrepmisses":
            case "monstate":
            case "monstatementcache":
            case "monsysexecutiontime":
            case "monsysload":
            case "monsysplantext":
            case "monsyssqltext":
            case "monsysstatement":
            case "monsyswaits":
            case "monsysworkerthread":
            case "montablecolumns":
            case "montablecompression":
            case "montableparameters":
            case "montables":
            case "montabletransfer":
            case "montask":
            case "montempdbactivity":
            case "monthread":
            case "monthreadpool":
            case "monthresholdevent":
            case "monwaitclassinfo":
            case "monwaiteventinfo":
            case "monworkload":
            case "monworkloadpreview":
            case "monworkloadprofile":
            case "monworkloadraw":
            case "monworkqueue":
            case "pca_jre_arguments":
            case "pca_jre_directives":
            case "pci_arguments":
            case "pci_directives":
            case "pci_slot_syscalls":
            case "pci_slotinfo":
            case "sp_addconf":
            case "sp_autoformat":
            case "sp_aux_checkroleperm":
            case "sp_aux_getsize":
            case "sp_check_remote_tempdb":
            case "sp_configure":
            case "sp_dboption":
            case "sp_dboption_flmode":
            case "sp_dropdevice":
            case "sp_getmessage":
            case "sp_instmsg":
            case "sp_loaddbupgrade":
            case "sp_namecrack":
            case "sp_procxmode":
            case "sp_prtsybsysmsgs":
            case "sp_remotesql":
            case "sp_validlang":
            case "spt_ijdbc_conversion":
            case "spt_ijdbc_mda":
            case "spt_ijdbc_table_types":
            case "spt_jdbc_conversion":
            case "spt_jdbc_table_types":
            case "spt_jtext":
            case "spt_limit_types":
            case "spt_mda":
            case "spt_monitor":
            case "spt_values":
            case "syblicenseslog":
            case "sysalternates":
            case "sysaltusages":
            case "sysattributes":
            case "sysauditoptions":
            // Only audit tables numbered 01 through 08 are listed. An audit table with any other
            // number goes to the default branch.
            case "sysaudits_01":
            case "sysaudits_02":
            case "sysaudits_03":
            case "sysaudits_04":
            case "sysaudits_05":
            case "sysaudits_06":
            case "sysaudits_07":
            case "sysaudits_08":
            case "syscacheinfo":
            case "syscachepoolinfo":
            case "syscertificates":
            case "syscharsets":
            case "syscolumns":
            case "syscomments":
            case "sysconfigures":
            case "sysconstraints":
            case "syscoordinations":
            case "syscurconfigs":
            case "sysdams":
            case "sysdatabases":
            case "sysdepends":
            case "sysdevices":
            case "sysencryptkeys":
            case "sysengines":
            case "sysgams":
            case "sysimrslogs":
            case "sysimrslogshold":
            case "sysindexes":
            case "sysinstances":
            case "sysjars":
            case "syskeys":
            case "syslanguages":
            case "syslisteners":
            case "syslocks":
            case "sysloginroles":
            case "syslogins":
            case "syslogs":
            case "syslogsdetail":
            case "syslogshold":
            case "sysmessages":
            case "sysmonitors":
            case "sysobjects":
            case "sysoptions":
            case "syspartitionkeys":
            case "syspartitions":
            case "syspoolinfo":
            case "sysprocedures":
            case "sysprocesses":
            case "sysprotects":
            case "sysquerymetrics":
            case "sysqueryplans":
            case "sysreferences":
            case "sysremotelogins":
            case "sysresourcelimits":
            case "sysroles":
            case "syssecmechs":
            case "syssegments":
            case "syssequences":
            case "sysservers":
            case "syssessions":
            case "sysslices":
            case "syssrvroles":
            case "sysstatistics":
            case "systabstats":
            case "systestlog":
            case "systhresholds":
            case "systimeranges":
            case "systransactions":
            case "systypes":
            case "sysusages":
            case "sysusermessages":
            case "sysusers":
            case "sysversions":
            case "sysxtypes":
            case "wlp_afs_inputs":
            case "wlp_control":
            case "wlp_exec_cmd_generate_deltas":
            case "wlp_exec_cmd_show":
            case "wlp_exec_cmd_timings":
            case "wlp_exec_commands":
            case "wlp_exec_control":
            case "wlp_exec_defaults":
            case "wlp_mondatacache":
            case "wlp_monopenobjectactivity":
            case "wlp_monsyswaits":
            case "wlp_plan_objscores":
            case "wlp_spaceusage_object":
            case "wlp_spaceusage_sysimrslogs":
            case "wlp_spaceusage_syslogs":
            case "wlp_table_columns":
            case "wlp_tables":
            case "wlp_unique_collist_for_mda_archive":
            case "wlp_valid_features":
                return true;
            default:
                // VegaSqlDialect.super is required to reach the interface's default method; a
                // plain super would refer to the Calcite Sybase superclass instead.
                return VegaSqlDialect.super.ignoreTable(theTableTypeName,
                                                        theTableName);
        }
    }
}
