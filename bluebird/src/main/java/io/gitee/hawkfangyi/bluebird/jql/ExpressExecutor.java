/*
 * Evaluates Aviator expression text against an env map, after making sure the custom functions and
 * operator overrides are registered with the global AviatorEvaluator. Registration happens on the
 * first execute() call and is skipped afterwards.
 */
package io.gitee.hawkfangyi.bluebird.jql;

import com.googlecode.aviator.AviatorEvaluator;
import com.googlecode.aviator.Expression;
import com.googlecode.aviator.exception.ExpressionRuntimeException;
import com.googlecode.aviator.lexer.token.OperatorType;

import java.util.Map;

public class ExpressExecutor {
    private ExpressExecutor() {

    }

    public static Object execute(String express, Map<String,Object> env) {
        try {
            initAviatorEvaluator();

            // The true flag makes Aviator cache the compiled expression by its text, so the same
            // text is compiled once.
            Expression aviatorExpress = AviatorEvaluator.compile(express, true);
            return aviatorExpress.execute(env);
        } catch (Exception ex) {
            // Wraps every failure with the expression text so the failing expression can be
            // identified.
            throw new ExpressionRuntimeException("The aviator express:'" + express + "' executes error:" + ex.getMessage(), ex);
        }
    }

    public static void initAviatorEvaluator() {
        // 初始化IF函数
        if (!AviatorEvaluator.containsFunction("IF")) {
            AviatorEvaluator.addFunction(new Function_if());
            AviatorEvaluator.addFunction(new Function_Array_sum());
            AviatorEvaluator.addFunction(new Function_Array_max());
            AviatorEvaluator.addFunction(new Function_Array_min());
            AviatorEvaluator.addFunction(new Function_Array_avg());
            AviatorEvaluator.addFunction(new Function_Array_join());
            AviatorEvaluator.addFunction(new Function_sum());
            AviatorEvaluator.addFunction(new Function_avg());
            AviatorEvaluator.addFunction(new Function_max_v());
            AviatorEvaluator.addFunction(new Function_min_v());

            AviatorEvaluator.addFunction(new Function_Base64_encode());
            AviatorEvaluator.addFunction(new Function_Base64_decode());

            AviatorEvaluator.addFunction(new Function_Bytes_len());
            AviatorEvaluator.addFunction(new Function_Bytes_create());
            AviatorEvaluator.addFunction(new Function_Bytes_read());
            AviatorEvaluator.addFunction(new Function_Bytes_split2array());
            AviatorEvaluator.addFunction(new Function_String_split2array());
            AviatorEvaluator.addFunction(new Function_exe());

            // =~ now runs Function_in, which is what Express turns the word in into; + runs
            // Function_add.
            AviatorEvaluator.addOpFunction(OperatorType.MATCH, new Function_in());
            AviatorEvaluator.addOpFunction(OperatorType.ADD, new Function_add());
        }
    }
}
