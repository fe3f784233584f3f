/*
 * Entity for table sys_file that records an uploaded file's name, stored path and a numeric
 * source. The database evaluates uuid() to fill the id before insert.
 */
package io.v.nutz.sys.models;

import java.io.Serializable;

import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

@Table("sys_file")
public class Sys_file implements Serializable {
    private static final long serialVersionUID = 1L;
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String filename;
    private String filepath;
    /**
     * Only a setter exists, so this value is written when a row is saved but is never read back
     * through this class.
     */
    private Integer source;

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getFilepath() {
        return filepath;
    }

    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }

    public void setSource(Integer source) {
        this.source = source;
    }
}
