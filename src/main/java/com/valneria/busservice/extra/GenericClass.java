/*
 * Common response shape: a status, error text and a list of raw maps.
 */
package com.valneria.busservice.extra;

import java.util.List;
import java.util.Map;

public class GenericClass {

   public String error_msg;
   public String status;
   public List<Map>data;
}
