package com.selrobex.drasator.plan.eval.service;

import com.selrobex.drasator.plan.PlanNode;
import com.drasator.stark.IRI;

import java.util.function.BooleanSupplier;
import java.util.function.IntFunction;

/**
 * Сервисы, которые могут быть доступны из синтаксической конструкции <code>SERVICE</code>.
 */
public interface Service {
    /**
     * Возвращает true , если сервис может оценить свой аргумент.
     */
    boolean canEvaluate(IRI iri);

    /**
     * Переведите выражение запроса в PlanNode, которое можно оценить локально или в серии
     * сервисных запросов.
     *
     * @param iri служба     IRI.
     * @param body   Тело подзапроса сервиса.
     * @param varNames Функция, отображающая идентификатор переменной на имя переменной SPARQL.
     * @param silent Управляет поведением ошибок оценки.
     * @return    Логическое дерево запросов ,
     * представляющее эквивалентный запрос для локального выполнения.
     */
    PlanNode translate(IRI iri, PlanNode body, IntFunction<String> varNames, boolean silent);

    /**
     * @return true, если сервис должен соблюдать безопасность именованных графов исходного
     * запроса.
     */
    default boolean respectsNamedGraphSecurity() {
        return true;
    }

    /**
     * Возвращает true , если данная реализация службы поддерживает постоянную замену переменных
     * в своем запросе.
     */
    default boolean supportsConstantReplacement() {
        return true;
    }
    /**
     * @return true, если служба отвечает на запросы SPARQL.
     */
    default boolean answersSparqlQueries() {
        return false;
    }

    /**
     * @param serviceIri URL-адрес SERVICE-запроса, данный для службы.
     * @return условие доступности данной службы; по умолчанию служба всегда доступна.
     */
    default BooleanSupplier getAvailability(IRI serviceIri) {
        return () -> true;
    }

    /**
     * Возвращает true        , если сервис доступен в данном контексте.
     */
    default boolean isAccessibleFrom(final String database, final IRI serviceIri) {
        return true;
    }
}
