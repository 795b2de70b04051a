/*
 * Prints the result of method() to show that a return inside finally decides what the method
 * returns.
 */
package test;

import java.util.Random;

public class TestRmi {

    public static void main(String[] args) {
        System.out.println(method());
    }

    public static int method(){
        try{
            int n = new Random().nextInt(10);
            if (n>5){
                throw new Exception();
            }
        }catch (Exception e){
            int i = 2;
            return 3;
        }catch (Throwable e){
            return 3;
        }finally {
            int i  =1;
            // This return overrides both catch returns and normal completion, so every run prints
            // 3.
            return 3;
        }
    }




}
