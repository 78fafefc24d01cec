/*
 * Answers whether a user may read, create, update or delete for one UserPermissions entry in a
 * service. The constructor asks the Utilisateur for its Droit once, and each check then reads one
 * of that Droit's flags. When no Droit was found, every check falls back to accessByDefault, and
 * each cannot method negates its can method.
 */
package com.teltator.mobisoins.entities;

import com.teltator.mobisoins.entities.enumerations.UserPermissions;

public class Permission {
    private Utilisateur mUtilisateur;
    private Service mService;
    private UserPermissions mPermission;

    private Droit mDroit;
    /**
     * Starts false, so a Permission with no Droit denies everything unless
     * setAccessByDefault(true) is called. The flag is read on every check, so setting it after
     * construction still takes effect.
     */
    private boolean accessByDefault = false;

    public Permission(final Utilisateur mUtilisateur, final Service mService, final UserPermissions mPermission) {
        this.mUtilisateur = mUtilisateur;
        this.mService = mService;
        this.mPermission = mPermission;

        setDroit();
    }

    public void setAccessByDefault(final boolean accessByDefault) {
        this.accessByDefault = accessByDefault;
    }

    /**
     * Runs only from the constructor. If any of the three inputs is null, or getPermissions
     * returns null, mDroit stays null and the default applies.
     */
    private void setDroit() {
        if ((mUtilisateur != null) && (mService != null) && (mPermission != null)) {
            mDroit = mUtilisateur.getPermissions(mPermission, mService);
        }
    }

    public boolean canRead() {
        return (mDroit == null ? accessByDefault : mDroit.isView());
    }

    public boolean canCreate() {
        return (mDroit == null ? accessByDefault : mDroit.isInsert());
    }

    public boolean canUpdate() {
        return (mDroit == null ? accessByDefault : mDroit.isUpdate());
    }

    public boolean canDelete() {
        return (mDroit == null ? accessByDefault : mDroit.isDelete());
    }

    public boolean canUpdateIfAuthor() {
        return (mDroit == null ? accessByDefault : mDroit.isUpdateIfAuthor());
    }

    public boolean canDeleteIfAuthor() {
        return (mDroit == null ? accessByDefault : mDroit.isDeleteIfAuthor());
    }

    public boolean cannotRead() {
        return !canRead();
    }

    public boolean cannotCreate() {
        return !canCreate();
    }

    public boolean cannotUpdate() {
        return !canUpdate();
    }

    public boolean cannotDelete() {
        return !canDelete();
    }

    public boolean cannotUpdateIfAuthor() {
        return !canUpdateIfAuthor();
    }

    public boolean cannotDeleteIfAuthor() {
        return !canDeleteIfAuthor();
    }
}
