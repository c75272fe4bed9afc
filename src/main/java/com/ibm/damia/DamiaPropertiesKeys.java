/*
 * Holds string constants that serve as keys to localized message text, plus one static method
 * returning a fixed notice string. Most keys have the form code, dot, tail: a prefix, a four-digit
 * number and a letter, then a dotted lowercase tail, as in CDHEN0550E.compile.extractmissing.
 * Related keys share a tail prefix and nearby numbers, though declaration order does not always
 * follow number order. The fields are public static final Strings set from literals, so the Java
 * compiler copies their values into every class that uses them, and changing a value needs those
 * callers recompiled. The class keeps no state, needs no call order, and needs no instance.
 */
package com.ibm.damia;

/**
 * Keys to localized message text.
 *
 */

public class DamiaPropertiesKeys
    {
    /**
     * This is the full key. Its bare code, the text before the first dot, is also kept on its own
     * two lines below as UNEXPECTED_INTERNAL_ID.
     */
    public static final String UNEXPECTED_INTERNAL = "CDHEN0001E.unexpected_internal";
    /**
     * Has the same number, 0001, and the same tail as the key above, and differs only in the
     * letter W instead of E. The two strings are therefore distinct keys, and a caller picks one
     * of them.
     */
    public static final String UNEXPECTED_INTERNAL_WARN = "CDHEN0001W.unexpected_internal";
    /**
     * Holds only the code part, CDHEN0001E, which equals UNEXPECTED_INTERNAL cut at its first dot.
     * It has no tail, so it has a different shape from the keys around it. Editing either constant
     * alone breaks that equality.
     */
    public static final String UNEXPECTED_INTERNAL_ID = "CDHEN0001E";
    /**
     * Numbers 0002 through 0006 continue the group begun at 0001. Their tails begin with generic.,
     * featureNotImplemented or runtime.
     */
    public static final String GENERIC_CANT_ACCESS = "CDHEN0002E.generic.access.failed";
    public static final String GENERIC_NO_DETAILS = "CDHEN0003E.generic.noDetails";
    public static final String NOT_IMPLEMENTED = "CDHEN0004E.featureNotImplemented";
    public static final String RUNTIME_EXCEPTION = "CDHEN0005E.runtime.exception";
    /**
     * Its tail extends the tail of RUNTIME_EXCEPTION with .noinfo, but its number, 0006, is its
     * own, so the two full strings differ in both parts.
     */
    public static final String RUNTIME_EXCEPTION_NOINFO = "CDHEN0006E.runtime.exception.noinfo";

    /**
     * In this block the numbers step by ten from 0010 to 0030, with 0029, 0031 and 0032 filling
     * gaps. The tails here carry no dotted group prefix.
     */
    public static final String DOMSTRINGSIZERR = "CDHEN0010E.domstringsizeerr";
    public static final String INTERNALERR = "CDHEN0020E.internalerr";
    public static final String UNSUPPORTED_ITEMVALUE = "CDHEN0029E.unsupporteditemvalue";
    public static final String INVALIDITEMVALUE = "CDHEN0030E.invaliditemvalue";
    public static final String INVALIDDOCTOSTRING = "CDHEN0031E.invaliddoctostring";
    public static final String INVALIDNODETOSTRING = "CDHEN0032E.invalidnodetostring";

    /**
     * From 0040 to 0190 the tails again have no group prefix. The numbers step by ten but skip
     * 0070 and 0180.
     */
    public static final String INVALIDSEQUENCE = "CDHEN0040E.invalidsequence";
    public static final String MSGNOTFOUND = "CDHEN0050E.msgnotfound";
    public static final String NOINPOP = "CDHEN0060E.noinpop";
    public static final String NOINPSEQ = "CDHEN0080E.noinpseq";
    public static final String NOINPSRC = "CDHEN0090E.noinpsrc";
    public static final String NOINVAR = "CDHEN0100E.noinvar";
    public static final String NOOUTDOC = "CDHEN0110E.nooutdoc";
    public static final String NOOUTSEQ = "CDHEN0120E.nooutseq";
    public static final String NOOUTSEQNAME = "CDHEN0130E.nooutseqname";
    public static final String NOOUTVAR = "CDHEN0140E.nooutvar";
    public static final String NOSEQUENCENAME = "CDHEN0150E.nosequencename";
    public static final String PREVIEWOPMISSING = "CDHEN0160E.previewopmissing";
    public static final String SEQINDEXOUTOFBOUNDS = "CDHEN0170E.seqindexoutofbounds";
    public static final String TYPEBOOLEANFAIL = "CDHEN0190E.typebooleanfail";
    /**
     * The compile group starts here. Its numbers run from 0500 to 0770 and every tail begins with
     * compile. Other keys sit in or near this range, such as CR_UNAUTH_ERROR_ID at 0603, so look
     * at a key's tail to see its group.
     */
    public static final String COMPILE_FAILED = "CDHEN0500E.compile.failed";
    public static final String COMPILE_XMLMISSING = "CDHEN0510E.compile.xmlmissing";
    public static final String COMPILE_ALIASINVALID = "CDHEN0530E.compile.aliasinvalid";
    public static final String COMPILE_BINDVARINVALID = "CDHEN0540E.compile.bindvarinvalid";
    public static final String COMPILE_EXTRACTMISSING = "CDHEN0550E.compile.extractmissing";
    public static final String COMPILE_INPUTMISSING = "CDHEN0580E.compile.inputmissing";
    public static final String COMPILE_INVALIDOPNAME = "CDHEN0590E.compile.invalidopname";
    public static final String COMPILE_INVARMISSING = "CDHEN0600E.compile.invarmissing";
    public static final String COMPILE_MISSINGKEY = "CDHEN0610E.compile.missingkey";
    public static final String COMPILE_OUTVARINVALID = "CDHEN0620E.compile.outvarinvalid";
    /**
     * Its constant name lacks the COMPILE_ prefix, yet its value sits in the compile group, with
     * number 0625 and tail compile.dupglobalvar, between 0620 and 0630.
     */
    public static final String DUPLICATE_GLOBAL_VARNAME = "CDHEN0625E.compile.dupglobalvar";
    public static final String COMPILE_INSUFFINPUTS = "CDHEN0630E.compile.insuffinputs";
    public static final String COMPILE_FUNCPARAMNAMEINVALID = "CDHEN0650E.compile.funcparamnameinvalid";
    /**
     * The tail, buildprobeseqsinvalid, does not follow the constant name, so search for uses of
     * this key by its value as well as by its name.
     */
    public static final String COMPILE_HASHBUILDPROBESEQSINCORRECT = "CDHEN0660E.compile.buildprobeseqsinvalid";
    public static final String COMPILE_CONSTRUCTREPLACEINV = "CDHEN0690E.compile.replaceinv";
    public static final String COMPILE_NOEXECPLAN = "CDHEN0700E.compile.noexecplan";
    public static final String COMPILE_BADPLAN = "CDHEN0710E.compile.badplan";
    public static final String COMPILE_NODEEXISTS = "CDHEN0720E.compile.nodeexists";
    public static final String COMPILE_INVALIDTOPK = "CDHEN0730E.compile.invalidtopk";
    public static final String COMPILE_INVALIDSEQ = "CDHEN0740E.compile.invalidseq";
    public static final String COMPILE_INVALIDFMT = "CDHEN0750E.compile.invalidfmt";
    public static final String COMPILE_NOOUTVAR = "CDHEN0760E.compile.nooutvar";
    public static final String COMPILE_INVALIDEXPR = "CDHEN0770E.compile.invalidexpr";

    /**
     * The construct group uses numbers 1010 to 1070 in steps of ten, and every tail begins with
     * construct.
     */
    public static final String CONSTRUCT_ATTRSEQTOOBIG = "CDHEN1010E.construct.attrseqtoobig";
    public static final String CONSTRUCT_INVALIDREPLXPATH = "CDHEN1020E.construct.invalidreplxpath";
    public static final String CONSTRUCT_OTMPLPARSERR = "CDHEN1030E.construct.otmplparserr";
    public static final String CONSTRUCT_REPLACEMISSING = "CDHEN1040E.construct.replacemissing";
    public static final String CONSTRUCT_SUBMISSING = "CDHEN1050E.construct.submissing";
    public static final String CONSTRUCT_TMPLMISSING = "CDHEN1060E.construct.tmplmissing";
    public static final String CONSTRUCT_NULL_REP_PARENT = "CDHEN1070E.construct.nullrepparent";

    /**
     * The group keys run from 1110 to 1130, and their tails begin with group.
     */
    public static final String GROUP_TOOMANYITEMS = "CDHEN1110E.group.toomanyitems";
    public static final String GROUP_NULLGROUPNESTSEQS = "CDHEN1120E.group.groupnestseqsnull";
    public static final String GROUP_EMPTYGROUPNESTSEQS = "CDHEN1130E.group.emptygroupnestseqs";

    /**
     * This is the only key whose tail begins with hash.; it takes number 1210.
     */
    public static final String HASH_NOHASHJKEYS = "CDHEN1210E.hash.nohashjkeys";

    /**
     * The import group runs from 1320 to 1380 in steps of ten, with tails beginning import.
     */
    public static final String IMPORT_BADIMPPOST = "CDHEN1320E.import.badimppost";
    public static final String IMPORT_BINDTYPENOTSIMPLE = "CDHEN1330E.import.bindtypenotsimple";
    public static final String IMPORT_FRESHNESSINVALID = "CDHEN1340E.import.freshnessinvalid";
    public static final String IMPORT_INPUTNOTYET = "CDHEN1350E.import.inputnotyet";
    public static final String IMPORT_PATHMISSING = "CDHEN1360E.import.pathmissing";
    public static final String IMPORT_TYPEMISSING = "CDHEN1370E.import.typemissing";
    /**
     * Unlike the abbreviated lowercase tails of its group, this tail is camelCase:
     * import.unableToParseData.
     */
    public static final String IMPORT_INVXMLDATA = "CDHEN1380E.import.unableToParseData";

    /**
     * The json group uses 1400 to 1403 with letter E and 1410 with letter W. Each tail begins with
     * json.
     */
    public static final String JSON_LOAD_FAILED = "CDHEN1400E.json.loadFailed";
    public static final String JSON_BAD_XML_RESULT = "CDHEN1401E.json.toXmlFailed";
    public static final String JSON_XML_TO_JSON_FAILED = "CDHEN1402E.json.toJsonFailed";
    public static final String JSON_TO_JSON_FAIL_XML = "CDHEN1403E.json.toJsonFailedWithXml";
    /**
     * This is one of three keys with letter W; the others are 0001W and 1860W.
     */
    public static final String JSON_PREVIEW_WARNING = "CDHEN1410W.json.preview";

    /**
     * The web keys come in pairs. The key at 1510, 1520, 1530 or 1540 has a twin one number higher
     * whose tail adds .http, for example CDHEN1520E.web.unkhost and CDHEN1521E.web.unkhost.http. A
     * caller chooses one of the pair.
     */
    public static final String WEB_NOPROTOCOL = "CDHEN1510E.web.noprotocol";
    public static final String WEB_NOPROTOCOL_HTTP = "CDHEN1511E.web.noprotocol.http";
    public static final String WEB_UNKHOST = "CDHEN1520E.web.unkhost";
    public static final String WEB_UNKHOST_HTTP = "CDHEN1521E.web.unkhost.http";
    public static final String WEB_IOERROR = "CDHEN1530E.web.ioerror";
    public static final String WEB_IOERROR_HTTP = "CDHEN1531E.web.ioerror.http";
    /**
     * Numbers 1532 and 1533 follow the 1530/1531 pair, but they have no .http twin.
     */
    public static final String WEB_UNSUPPORTED_CHARSET = "CDHEN1532E.web.unsupported.charset";
    public static final String WEB_BADHTTPMETHOD = "CDHEN1533E.web.badHttpMethod";
    public static final String WEB_SSL_HANDSHAKE = "CDHEN1540E.web.sslhandshake";
    public static final String WEB_SSL_HANDSHAKE_HTTP = "CDHEN1541E.web.sslhandshake.http";

    /**
     * Although its name ends in _ID, the value is a full key with the tail web.unauthorize, not a
     * bare code like UNEXPECTED_INTERNAL_ID. Its number, 0603, lies between the compile keys 0600
     * and 0610, far from the 15xx web keys.
     */
    public static final String CR_UNAUTH_ERROR_ID = "CDHEN0603E.web.unauthorize";


    /**
     * The xml group runs from 1610 to 1699, with numbers such as 1631, 1632 and 1641 to 1645
     * placed between the tens. Each tail begins with xml.
     */
    public static final String XML_ATOMICISNOT = "CDHEN1610E.xml.atomicisnot";
    public static final String XML_ATOMIZEFAIL = "CDHEN1620E.xml.atomizefail";
    public static final String XML_ATOMIZENOTYPE = "CDHEN1630E.xml.atomizenotype";
    public static final String XML_BADLITERAL = "CDHEN1631E.xml.badliteral";
    public static final String XML_MISSING_CDATA = "CDHEN1632E.xml.missing_CDATA";
    public static final String XML_INVXML = "CDHEN1640E.xml.invxml";
    public static final String XML_INV_NODE_NAME = "CDHEN1641E.xml.invnodename";
    public static final String XML_INV_URI_FOR_PREFIX = "CDHEN1642E.xml.invuriforprefix";
    public static final String XML_NS_PREFIX_HAS_NO_URI = "CDHEN1643E.xml.missinguri";
    public static final String XML_MISSING_DEFAULT_NSURI = "CDHEN1644E.xml.missingdefaulturi";
    public static final String XML_NOXML = "CDHEN1645E.xml.noxml";
    public static final String XML_PARSEFAIL = "CDHEN1650E.xml.parsefail";
    /**
     * Its constant name begins XFORM_, but its value belongs to the xml group, with number 1655
     * and tail xml.xtparsefail.
     */
    public static final String XFORM_TEMPLATE_PARSEFAIL = "CDHEN1655E.xml.xtparsefail";
    public static final String XML_NOSCHEMAFILE = "CDHEN1660E.xml.noschemafile";
    public static final String XML_BADSCHEMAFILE = "CDHEN1670E.xml.badschemafile";
    public static final String XML_NODOC = "CDHEN1680E.xml.nodoc";
    public static final String XML_UNKXFORM = "CDHEN1690E.xml.unkxform";
    public static final String XML_XFORMFAIL = "CDHEN1699E.xml.xformfail";

    /**
     * The xpath group runs from 1810 to 1860. All of its keys use letter E except the last, which
     * uses W.
     */
    public static final String XPATH_BADQUOTES = "CDHEN1810E.xpath.badquotes";
    public static final String XPATH_COMPLEXBIND = "CDHEN1820E.xpath.complexbind";
    public static final String XPATH_NOINPXPATH = "CDHEN1830E.xpath.noinpxpath";
    public static final String XPATH_FAILED = "CDHEN1840E.xpath.failed";
    public static final String XPATH_UNSUPPORTED_EXPR = "CDHEN1850E.xpath.unsupported";
    public static final String XPATH_NOT_CONTAINER_FRIENDLY = "CDHEN1860W.xpath.unfriendly";

    /**
     * The expression group covers 2010 to 2082. Its tails begin with expression., except for 2080.
     */
    public static final String EXPRESSION_UNHANDLED = "CDHEN2010E.expression.unhandled";
    public static final String EXPRESSION_PARSEERROR = "CDHEN2020E.expression.parseerror";
    public static final String EXPRESSION_NODAMIAEXPR = "CDHEN2030E.expression.nodamiaexpr";
    public static final String EXPRESSION_UNSUPPORTED_FUNCTION = "CDHEN2040E.expression.unsupported_function";
    public static final String EXPRESSION_NOSEQUENCEFOUND = "CDHEN2050E.expression.nosequencefound";
    public static final String EXPRESSION_ATOMIC_INPUT = "CDHEN2060E.expression.atomic_input";
    public static final String EXPRESSION_ARG_TOO_LONG = "CDHEN2061E.expression.argTooLong";
    /**
     * This key (2065) and the next (2066) differ only by the words Exact and Min in their
     * camelCase tails.
     */
    public static final String EXPRESSION_EXACT_NUM_ARGS = "CDHEN2065E.expression.requiresArgsExact";
    public static final String EXPRESSION_MIN_NUM_ARGS = "CDHEN2066E.expression.requiresArgsMin";
    public static final String EXPRESSION_NODE_INPUT = "CDHEN2067E.expression.requiresNodeInput";

    public static final String EXPRESSION_UNCOMPARABLE_TYPES = "CDHEN2070E.expression.types_uncomparable";
    /**
     * Its tail begins with mfunction., not expression., although its number, 2080, lies between
     * the expression keys 2070 and 2081.
     */
    public static final String MFUNCTION_REGEXINDEX = "CDHEN2080E.mfunction.regexindex";
    public static final String EXPRESSION_MATCHES_ZERO = "CDHEN2081E.expression.matches_zero";
    public static final String EXPRESSION_PATTERN_INVALID = "CDHEN2082E.expression.pattern_invalid";


    /**
     * Error to show when a function is given an invalid argument type
     */
    public static final String FUNCTION_INVALID_ARGUMEENT_TYPE = "CDHEN2090E.function.invalid_argument_type";

    /**
     * The datetime, duration, double, integer, boolean, decimal, float and numeric keys share the
     * 3001 to 3096 range and are mixed in number order. The first word of the tail tells them
     * apart.
     */
    public static final String DATETIME_UNSUPPORTED_FORMAT = "CDHEN3001E.datetime.unsupported_format";
    public static final String DATETIME_CAST_BADTYPE = "CDHEN3002E.datetime.castbadtype";

    public static final String DURATION_CAST_BADTYPE = "CDHEN3003E.duration.castbadtype";

    public static final String DOUBLE_CAST_NONNUM = "CDHEN3005E.double.castnonnumber";
    public static final String INTEGER_CAST_NONNUM = "CDHEN3006E.integer.castnonnumber";
    public static final String BOOLEAN_NOCAST_UNTYPED = "CDHEN3010E.boolean.nocast_untyped";

    public static final String DECIMAL_BAD_NUMBER_FORMAT = "CDHEN3050E.decimal.bad_number_format";
    public static final String DOUBLE_BAD_NUMBER_FORMAT = "CDHEN3055E.double.bad_number_format";
    public static final String FLOAT_BAD_NUMBER_FORMAT = "CDHEN3060E.float.bad_number_format";
    public static final String INTEGER_BAD_NUMBER_FORMAT = "CDHEN3065E.integer.bad_number_format";
    /**
     * Its number, 3069, falls among the bad_number_format keys, and its tail is
     * numeric.zero_divide.
     */
    public static final String DIVIDE_BY_ZERO_ERROR = "CDHEN3069E.numeric.zero_divide";
    public static final String NUMERIC_BAD_NUMBER_FORMAT = "CDHEN3070E.numeric.bad_number_format";

    /**
     * This key and the next share the tail numeric.not_numeric but have the numbers 3071 and 3072,
     * so the full strings still differ.
     */
    public static final String NUMERIC_CANT_CONVERT = "CDHEN3071E.numeric.not_numeric";
    public static final String NUMERIC_FUNC_CANT_CONVERT = "CDHEN3072E.numeric.not_numeric";

    /**
     * The datetime keys from 3073 to 3077 sit here; datetime keys also appear at 3001, 3002, 3095
     * and 3096.
     */
    public static final String DATETIME_BCE_EPOCH = "CDHEN3073E.datetime.bce_epoch";
    public static final String DATETIME_BAD_EPOCH = "CDHEN3074E.datetime.bad_epoch_time";
    public static final String DATETIME_STRING_FORMAT = "CDHEN3075E.datetime.bad_string_format";
    public static final String DATETIME_BAD_FORMAT = "CDHEN3076E.datetime.bad_format";
    public static final String DATETIME_FORMAT_NOT_FOUND = "CDHEN3077E.datetime.format_not_found";

    /**
     * The duration keys run from 3079 to 3088. Each tail begins with duration.
     */
    public static final String DURATION_BAD_ARGS = "CDHEN3079E.duration.bad_args";
    public static final String DURATION_BAD_FORMAT = "CDHEN3080E.duration.bad_format";
    public static final String DURATION_BAD_CALENDAR = "CDHEN3081E.duration.bad_cal";
    public static final String DURATION_BAD_YEAR = "CDHEN3082E.duration.bad_year";
    public static final String DURATION_BAD_MONTH = "CDHEN3083E.duration.bad_month";
    public static final String DURATION_BAD_DAY = "CDHEN3084E.duration.bad_day";
    public static final String DURATION_BAD_HOURS = "CDHEN3085E.duration.bad_hours";
    public static final String DURATION_BAD_MINUTES = "CDHEN3086E.duration.bad_minutes";
    public static final String DURATION_BAD_SECONDS = "CDHEN3087E.duration.bad_seconds";
    public static final String DURATION_BCE_RESULT = "CDHEN3088E.duration.bce";

    /**
     * These two keys, 3095 and 3096, use camelCase tails under datetime.
     */
    public static final String DATETIME_WEEK_BAD_DAY = "CDHEN3095E.datetime.weekBadDay";
    public static final String DATETIME_WEEK_BAD_MINDAYS = "CDHEN3096E.datetime.weekBadMinDays";
    
    /**
     * This is the only key whose tail begins with extsvc.; it takes number 4000.
     */
    public static final String EXTSVC_CONTENTRETRIEVERERR = "CDHEN4000E.extsvc.content_retriever_error";


    /**
     * From 5000 to 5071 the numbers mostly step by ten, one per tail group: orderby,
     * damiasequence, sort, merge, ss, container, publish, fuse and invalid.
     */
    public static final String ORDERBYDIRINV = "CDHEN5000E.orderby.invordbydir";
    
    public static final String DAMIASEQUENCE_ADDITEMFAIL = "CDHEN5010E.damiasequence.additemfail";
    
    public static final String SORT_FAIL = "CDHEN5020E.sort.fail";
    
    public static final String MERGE_MISSING_CONDITION = "CDHEN5030E.merge.nocond";
    
    public static final String SERVER_TEMPLATE_ERROR = "CDHEN5040E.ss.inv.template";
    
    public static final String INVALID_CONTAINER_SELECTION = "CDHEN5050E.container.select";
    
    public static final String INVALID_MIME_TYPE_VALUE = "CDHEN5060E.publish.mimetype";
    /**
     * This is the only key with letter I; the others use E or W.
     */
    public static final String PROCESSING_ABORTED_INFO = "CDHEN5070I.fuse.abort";
    public static final String INVALID_ABORT_THRESHOLD = "CDHEN5071E.invalid.abort";
    
    /**
     * This error message indicates that we couldn't find the specified annotator
     */
    public static final String ANNOTATOR_NOT_FOUND = "CDHEN4500E.annotate.annotator_not_found";

    /**
     * This error message indicates that it wasn't possible to add specified annotators (they are invalid)
     */
    public static final String ADDING_ANNOTATORS_FAILED = "CDHEN4510E.annotate.annotators_addfail";

    /**
     * This error message indicates that it wasn't possible to annotate the document
     */
    public static final String ANNOTATE_ERROR = "CDHEN4520E.annotate.annotate_error";

    /**
     * This error message indicates that annotation failed because nether text to be annotated nor document with text were provided
     */
    public static final String ANNOTATE_INPUT_INVALID = "CDHEN4530E.annotate.input_invalid";

    /**
     * This error message indicates that ANNOTATORS WORK AREA was not specified
     */
    public static final String ANNOTATORS_NODATASOURCE = "CDHEN4540E.annotate.annotators_nodatasource";

    /**
     * This error message indicates that we were not able to read information about installed annotators from Annotators WORK AREA
     */
    public static final String ANNOTATORS_INFO_READFAIL = "CDHEN4550E.annotate.annotatorsinfo_readfail";
    
    /**
     * This error message indicates that annotation is disabled on this server.
     */
    public static final String ANNOTATE_FUNCTIONALITY_DISABLED = "CDHEN4560E.annotate.disabled";
    
    
    /**
     * This error message indicates that classes required for the SystemT-based annotator were not found.
     */
    public static final String SYSTEMT_CLASSES_NOTFOUND = "CDHEN4570E.annotate.systemt_classes_notfound";
    

    /**
     * The UDF keys use 4100 to 4113, but 4113 is declared before 4108. The annotate keys above use
     * 4500 to 4570 even though they are declared after the 50xx keys, so declaration order does
     * not follow number order.
     */
    public static final String UDF_RUNTIME_ERROR = "CDHEN4100E.udf.runtime_error";

    /**
     * Specified package was not found
     */
    public static final String UDF_PACKAGE_NOT_FOUND = "CDHEN4101E.udf.package_not_found";

    /**
     * This error message indicates that the given UDF definition was not found in the package
     */
    public static final String UDF_DEFINITION_NOT_FOUND = "CDHEN4102E.udf.definition_not_found";

    /**
     * Invalid number of arguments to the function
     */
    public static final String UDF_INVALID_NO_OF_ARGS = "CDHEN4103E.udf.invalid_no_of_args";

    /**
     * This error message indicates that one of the given parameters in the function is of invalid type
     */
    public static final String UDF_INVALID_METHOD_PARAM_TYPE = "CDHEN4104E.udf.invalid_method_param_type";

    /**
     * Function return type is invalid.
     */
    public static final String UDF_INVALID_METHOD_RETURN_TYPE = "CDHEN4105E.udf.invalid_method_return_type";

    
    /** This error message indicates that the specified package does not exist */
    public static final String UDF_PACKAGE_DOES_NOT_EXIST = "CDHEN4106E.udf.package_not_exist";
    
    /** This error message indicates that creating the package descriptor failed */
    public static final String UDF_CREATE_DESCRIPTOR_ERROR = "CDHEN4107E.udf.create_descriptor_error";

    /**
     * UDF package manager is not initialized
     */
    public static final String UDF_MANAGER_INIT_ERROR = "CDHEN4113E.udf.manager_init_error";

    /**
     * This error is returned when an unknown package admin action is requested.
     */
    public static final String UDF_UNKNOWN_PKG_ADMIN_ACTION = "CDHEN4108E.udf.unknown_admin_action";

    /**
     * Error while waiting
     */
    public static final String UDF_ERROR_ON_WAIT = "CDHEN4109E.udf.error_on_wait";

    /**
     * Looking up a method failed
     */
    public static final String UDF_GET_METHOD_ERROR = "CDHEN4110E.udf.get_method_error";

    /**
     * The package library directory is missing
     */
    public static final String UDF_NO_PKG_LIB_DIR = "CDHEN4111E.udf.no_pkg_lib_dir";

    /** Given package descriptor XML parsing failed */
    public static final String UDF_PKG_DESC_XML_PARSE_FAIL = "CDHEN4112E.udf.pkg_xml_parse_fail";

    /**
     * @return copyright for project
     */
    static String copyright()
    {
        // The returned text is one constant expression of joined literals, so the compiler folds
        // it into a single string. It begins and ends with two newlines, and each inner line ends
        // with its own newline. The method is static and package-private, so only classes in this
        // package can call it, and they need no instance.
        return "\n\nLicensed Materials - Property of Acme\n" + "Package: com.ibm.damia\n"
               + "(C) Copyright Acme Corp. 2007,2008. All Rights Reserved.\n"
               + "US Government Users Restricted Rights - Use, duplication or\n"
               + "disclosure restricted by GSA ADP Schedule Contract with Acme Corp.\n\n";
    }    
}
