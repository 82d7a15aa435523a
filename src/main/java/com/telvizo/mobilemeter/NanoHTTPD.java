package com.telvizo.mobilemeter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The web server of the app, serving from the save folder; org.nanohttpd does the HTTP work. It
 * starts on construction. The page (/ or /index.html) is the copied WebTemplate page with the
 * current template in its place; any other path serves the folder's file of that name.
 */
public class NanoHTTPD extends fi.iki.elonen.NanoHTTPD {
	private static final String PAGE = "index.html";
	private static final String PLACE = "<!--readings-->";
	private final File mFolder;
	private volatile String mTemplate = "";

	public NanoHTTPD(int port, String folderPath) throws IOException {
		super(port);
		mFolder = new File(folderPath);
		start(SOCKET_READ_TIMEOUT, false);
	}

	public void setTemplate(String template) {
		mTemplate = template;
	}

	@Override
	public Response serve(IHTTPSession session) {
		String uri = session.getUri();
		try {
			if (uri.equals("/") || uri.equals("/" + PAGE)) {
				String page = new String(Files.readAllBytes(new File(mFolder, PAGE).toPath()),
						StandardCharsets.UTF_8);
				return newFixedLengthResponse(Response.Status.OK, MIME_HTML,
						page.replace(PLACE, mTemplate));
			}
			File file = new File(mFolder, uri).getCanonicalFile();
			if (file.isFile() && file.getPath().startsWith(mFolder.getCanonicalPath())) {
				return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(uri),
						new FileInputStream(file), file.length());
			}
		} catch (IOException e) {
			return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT,
					e.toString());
		}
		return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
	}
}
