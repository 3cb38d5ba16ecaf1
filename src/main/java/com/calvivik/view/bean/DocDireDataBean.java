/*
 * Wraps one row of the mixed directory list. The directory flag tells DocDirectoryItemAdapter
 * whether to read dirBean or docuemntBean, and the adapter never reads the other field.
 */
package com.calvivik.view.bean;

import java.io.Serializable;

public class DocDireDataBean implements Serializable{

	private static final long serialVersionUID = 7419091602301737511L;
	private boolean directory;
	private DocDirBean dirBean;
	private DocHomeBean docuemntBean;
	public boolean isDirectory() {
		return directory;
	}
	public void setDirectory(boolean directory) {
		this.directory = directory;
	}
	public DocDirBean getDirBean() {
		return dirBean;
	}
	public void setDirBean(DocDirBean dirBean) {
		this.dirBean = dirBean;
	}
	public DocHomeBean getDocuemntBean() {
		return docuemntBean;
	}
	public void setDocuemntBean(DocHomeBean docuemntBean) {
		this.docuemntBean = docuemntBean;
	}
	
	
	
}
