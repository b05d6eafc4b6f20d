package com.garnorio.core.validation.db.impl;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

/**
 * Translates database exceptions thrown by repositories and transaction commits into ValidationExceptions.
 * <p>
 * The exception is passed to the DbConstraintExceptionConverter, which retrieves the constraint name from the
 * database exception via DbConstraintNameRetriever and resolves the DbConstraintData from the constraint name. Based
 * on the data a ValidationException is generated. If no conversion is possible the original exception is rethrown.
 * </p>
 * <p>
 * The pointcut platformTransactionManager() matches transaction commits. In that case the SQL exception of a violated
 * constraint is not thrown directly but nested as a cause of the thrown exception.
 * </p>
 */
@Aspect
public class DbConstraintAspect {

    private final DbConstraintExceptionConverter exceptionConverter;

    public DbConstraintAspect(DbConstraintExceptionConverter exceptionConverter) {
        this.exceptionConverter = exceptionConverter;
    }

    @Pointcut("execution(* org.springframework.data.jpa.repository.JpaRepository.*(..))")
    public void jpaRepository() {
    }

    @Pointcut("execution(* com.garnorio.core.jpa.repository.IJpaRepositoryExtension.*(..))")
    public void jpaRepositoryExtension() {
    }

    @Pointcut("execution(* com.garnorio.core.jpa.repository.IConvertibleRepositoryExtension.*(..))")
    public void convertibleRepositoryExtension() {
    }

    @Pointcut("execution(* org.springframework.transaction.PlatformTransactionManager.commit(..))")
    public void platformTransactionManager() {
    }

    /**
     * The first call argument is captured before proceeding so the converter can use it as
     * context. Exceptions that cannot be converted are rethrown unchanged.
     */
    @Around("platformTransactionManager() || jpaRepository() || jpaRepositoryExtension() || convertibleRepositoryExtension()")
    public Object catchExceptions(ProceedingJoinPoint joinPoint) throws Throwable {
        // Declared outside the try so the catch block can still read it.
        Object firstArg = null;
        try {
            Object[] args = joinPoint.getArgs();
            if (args.length > 0) {
                firstArg = args[0];
            }
            return joinPoint.proceed();
        } catch (Exception e) {
            RuntimeException converted = exceptionConverter.convert(e, firstArg);
            if (converted != null) {
                throw converted;
            }
            throw e;
        }
    }
}
