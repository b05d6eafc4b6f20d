package com.garnorio.core.validation.db.impl;

import com.garnorio.core.message.IMessageLookup;
import com.garnorio.core.validation.ValidationException;
import com.garnorio.core.validation.db.IConstraintRegistry;
import com.garnorio.core.validation.impl.ValidationExceptionHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/**
 * Converts a Throwable into a ValidationException with the DbConstraintValidationExceptionCreator if the exception
 * -nested if necessary- is a SQLException and if the constraint name can be determined via the
 * DbConstraintNameRetriever and if the constraint data can be resolved via the IConstraintRegistry.
 */
public class DbConstraintExceptionConverter {
    /**
     * Each conversion can fail at one of three points: the exception holds no SQLException, no
     * constraint name can be parsed, or the name is not registered. Each failure is logged and
     * yields null, telling the caller to rethrow the original exception.
     */
    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final DbConstraintNameRetriever constraintRetriever = new DbConstraintNameRetriever();
    private final DbConstraintValidationExceptionCreator excCreator;
    private final IConstraintRegistry constraintRegistry;

    public DbConstraintExceptionConverter(IMessageLookup messageLookup, IConstraintRegistry registry) {
        Assert.notNull(messageLookup, "messageLookup is required.");
        Assert.notNull(registry, "ConstraintRegistry is required.");

        ValidationExceptionHandler handler = new ValidationExceptionHandler(messageLookup);
        this.constraintRegistry = registry;
        this.excCreator = new DbConstraintValidationExceptionCreator(handler);
    }

    /**
     * Converts the Throwable into a ValidationException if possible.
     */
    public RuntimeException convert(Throwable cause, Object context) {
        // The whole cause chain is searched, because transaction commits nest the SQLException.
        String constraintName = constraintRetriever.retrieve(cause);
        if (constraintName != null) {
            final IConstraintRegistry.DbConstraintData data = constraintRegistry.lookupDbConstraintData(constraintName);
            if (data != null) {
                logger.debug("retrieved constraint name from sql exception '{}' data='{}'", constraintName, data);
                ValidationException e = excCreator.createValidationException(data, context);
                return e;
            } else {
                logger.warn("constraint name is not registered '{}'", constraintName);
            }
        } else {
            logger.warn("could not retrieve constraint name from sql exception '{}'", cause);
        }
        return null;
    }
}
