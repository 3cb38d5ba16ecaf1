/*
 * Maps a MIME content type string to a file extension, in two versions: one without the leading
 * dot and one with it. Each version tests substrings in a fixed order, and the first match wins. A
 * null type gives ".temp" in both versions, and an unmatched type gives an empty string. The lists
 * match except that only the dotless version also maps "application/mp3".
 */
package com.calvivik.view.util;

public class ContentTypeToExtension {
	public static String TranContentTypeWithNoPoint(String type) {
		// Stays empty when no branch matches, for example "image/bmp" gives "".
		String to = "";
		if (type == null) {
			// Unlike every other result here, this one keeps a leading dot.
			return ".temp";
		} else if (type.contains("application/pdf")) {
			to = "pdf";
		} else if (type.contains("application/msword")) {
			to = "doc";
		} else if (type.contains("application/vnd.ms-excel")) {
			to = "xls";
		} else if (type.contains("application/vnd.ms-powerpoint")) {
			to = "ppt";
		} else if (type
				.contains("application/vnd.openxmlformats-officedocument.presentationml.presentation")) {
			to = "pptx";
		} else if (type
				.contains("application/vnd.openxmlformats-officedocument.wordprocessingml.template")) {
			to = "dotx";
		} else if (type
				.contains("application/vnd.openxmlformats-officedocument.presentationml.template")) {
			to = "potx";
		} else if (type
				.contains("application/vnd.openxmlformats-officedocument.presentationml.slidesho")) {
			to = "ppsx";
		} else if (type
				.contains("application/vnd.openxmlformats-officedocument.spreadsheetml.template")) {
			to = "xltx";
		} else if (type
				.contains("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) {
			to = "docx";
		} else if (type
				.contains("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
			to = "xlsx";
		} else if (type.contains("application/x-rar-compressed")) {
			to = "rar";
		} else if (type.contains("application/zip")) {
			to = "zip";
		} else if (type.contains("image/gif")) {
			to = "gif";
		} else if (type.contains("image/png")) {
			to = "png";
		} else if (type.contains("image/jpg") || type.contains("image/jpeg")) {
			to = "jpg";
		} else if (type.contains("audio/x-mpeg") || type.contains("application/mp3")) {
			to = "mp3";
		} else if (type.contains("video/mp4")) {
			to = "mp4";
		} else if (type.contains("video/3gpp")) {
			to = "3gp";
		} else if (type.contains("text/plain")) {
			to = "txt";
		} else if (type.contains("application/x-chm")) {
			to = "chm";
		} else if (type.contains("text/html")) {
			to = "html";
		}
		return to;
	}
	
	/**
	 * Same order and rules as the dotless version, but each result carries a dot: "image/png"
	 * gives ".png".
	 */
	public static String TranContentType(String type) {
		String to = "";
		if (type == null) {
			return ".temp";
		} else if (type.contains("application/pdf")) {
			to = ".pdf";
		} else if (type.contains("application/msword")) {
			to = ".doc";
		} else if (type.contains("application/vnd.ms-excel")) {
			to = ".xls";
		} else if (type.contains("application/vnd.ms-powerpoint")) {
			to = ".ppt";
		} else if (type
				.contains("application/vnd.openxmlformats-officedocument.presentationml.presentation")) {
			to = ".pptx";
		} else if (type
				.contains("application/vnd.openxmlformats-officedocument.wordprocessingml.template")) {
			to = ".dotx";
		} else if (type
				.contains("application/vnd.openxmlformats-officedocument.presentationml.template")) {
			to = ".potx";
		} else if (type
				.contains("application/vnd.openxmlformats-officedocument.presentationml.slidesho")) {
			to = ".ppsx";
		} else if (type
				.contains("application/vnd.openxmlformats-officedocument.spreadsheetml.template")) {
			to = ".xltx";
		} else if (type
				.contains("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) {
			to = ".docx";
		} else if (type
				.contains("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
			to = ".xlsx";
		} else if (type.contains("application/x-rar-compressed")) {
			to = ".rar";
		} else if (type.contains("application/zip")) {
			to = ".zip";
		} else if (type.contains("image/gif")) {
			to = ".gif";
		} else if (type.contains("image/png")) {
			to = ".png";
		} else if (type.contains("image/jpg") || type.contains("image/jpeg")) {
			to = ".jpg";
		} else if (type.contains("audio/x-mpeg")) {
			to = ".mp3";
		} else if (type.contains("video/mp4")) {
			to = ".mp4";
		} else if (type.contains("video/3gpp")) {
			to = ".3gp";
		} else if (type.contains("text/plain")) {
			to = ".txt";
		} else if (type.contains("application/x-chm")) {
			to = ".chm";
		} else if (type.contains("text/html")) {
			to = ".html";
		}
		return to;
	}
	
	
}
