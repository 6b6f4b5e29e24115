/*
 * Holds one user of a grid as a plain bean filled through its setters.
 */
package com.talredex.slyapps.talredex.Data;

import java.util.Date;

/**
 * One user of a grid: photo and banner URLs, distance in metres, and profile fields.
 */
public class SwingerData {

    /**
     * Only photo, objid and nick can be read back through getters here. The other string fields
     * and dateupd are write-only through this class.
     */
    private String photo, objid, tipo, nick, comentario, direccion, banner;
    /**
     * This is boxed so it can be null when no distance is known; SwingersAdapter then shows an
     * empty label.
     */
    private Integer distance;
    private Date dateupd;

    public String getPhoto() { return photo; }
    public void setPhoto(String photo) { this.photo = photo; }
    public Integer getdistance() { return distance; }
    public void setdistance(Integer distance) { this.distance = distance; }
    public String getobjid() { return objid; }
    public void setobjid(String objid) { this.objid = objid; }
    public void setdateupd(Date dateupd) { this.dateupd = dateupd; }
    public void setTipo(String tipo) { this.tipo = tipo; }
    public String getNick() { return nick; }
    public void setNick(String nick) { this.nick = nick; }
    public void setComentario(String comentario) { this.comentario = comentario; }
    public void setDireccion(String direccion) { this.direccion = direccion; }
    public void setBanner(String banner) { this.banner = banner; }
}
