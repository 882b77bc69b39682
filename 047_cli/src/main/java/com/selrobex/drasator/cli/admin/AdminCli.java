package com.selrobex.drasator.cli.admin;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation that is used for binding a user supplied configuration to the Drasator Admin CLI
 *
 */
@BindingAnnotation
@Retention(RetentionPolicy.RUNTIME)
public @interface AdminCli {

}
