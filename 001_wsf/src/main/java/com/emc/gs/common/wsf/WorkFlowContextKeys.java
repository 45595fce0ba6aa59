/*
 * String keys that modules share for reading and writing entries in a WorkFlowContext's property
 * map. getRequiredProperty treats a key whose value is empty or blank as missing and throws
 * WorkflowException.
 */
package com.emc.gs.common.wsf;

/**
 * Every member is a constant, so callers only reference the fields and never need an instance.
 */
public final class WorkFlowContextKeys {
	/** Holds the file and/or supporting files */
	public static final String WF_PARAM_WORKINGFOLDER = "workingFolder";
	public static final String WF_PARAM_UPLOADEDFILE = "uploadedFile";
	public static final String WF_PARAM_UUID = "uuid";
	public static final String WF_PARAM_DATAFOLDER = "dataFolder";
	public static final String WF_PARAM_DATATYPE = "dataType";
	public static final String WF_PARAM_DATA_LABEL = "dataLabel";
	public static final String WF_PARAM_UNARCHIVED = "unarchived";
	public static final String WF_PARAM_UNARCHIVE_FAILED = "unarchiveFailed";
	public static final String WF_PARAM_EMAIL = "email";
	public static final String WF_PARAM_EMAIL_TO = "emailTo";
	public static final String WF_PARAM_XML_FILE = "xmlFile";
	public static final String WF_PARAM_RENDER_RESULT = "renderResult";
	public static final String WF_PARAM_KEY = "key";

}
