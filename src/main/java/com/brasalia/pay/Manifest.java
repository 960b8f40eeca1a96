/*
 * Declares the permission name as a constant in a nested holder class.
 */
package com.brasalia.pay;

public final class Manifest {  
    public static final class permission {  
        //定义的库中Receiver权限
        public static final String MESSAGE="org.agoo.android.permission.MESSAGE";  
    } 
}
